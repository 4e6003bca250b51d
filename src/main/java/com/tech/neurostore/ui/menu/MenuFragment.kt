/*
 * Loads one fridge's menu and shows it as tabbed pages. The fridge name and token arrive as
 * arguments. The token starts a MenuViewModel request, whose LiveData results drive a loading
 * overlay, an empty-menu layer, error dialogs or a forced logout. A successful menu is sorted
 * through the view model and handed to a ViewPager2 adapter, and a TabLayoutMediator labels each
 * tab from that adapter. Both the toolbar back button and the OK button pop the back stack.
 */
package com.tech.neurostore.ui.menu

import android.util.Log
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.Category
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.ui.menu.adapter.MenuListAdapter
import com.tech.neurostore.ui.menu.viewmodel.MenuViewModel
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import org.koin.androidx.viewmodel.ext.android.viewModel

class MenuFragment : Fragment(R.layout.fragment_menu) {

    private val TAG = MenuFragment::class.simpleName
    private val menuViewModel by viewModel<MenuViewModel>()
    /**
     * Created in initRes; the tab labeller and the request observer reach it through safe calls.
     */
    private var adapter: MenuListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        val bundle = requireArguments()
        bundle.getString("FRIDGE_NAME")?.let { fridgeName ->
            requireView().findViewById<AppCompatTextView>(R.id.productListToolbarTitle)
                .text = fridgeName
        }
        // Without a token no request is made, so the pager stays without data.
        bundle.getString("FRIDGE_TOKEN")?.let { fridgeToken ->
            getFridgeMenu(fridgeToken)
        }

        adapter = MenuListAdapter(requireActivity())
        requireView().findViewById<ViewPager2>(R.id.productListViewPager2).adapter = adapter

        // attach() starts keeping the tabs and pager pages in sync, and each tab's text is the
        // adapter's title for the same position.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.categoryTabLayout),
            requireView().findViewById<ViewPager2>(R.id.productListViewPager2)
        ) { tab, position ->
            tab.text = adapter?.getTabTitle(position)
        }.attach()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.productListToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        requireView().findViewById<Button>(R.id.okButton).setOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun getFridgeMenu(fridgetToken: String) {
        // Observing with viewLifecycleOwner detaches this observer when the fragment's view is
        // destroyed, so results never touch a dead view.
        menuViewModel.getFridgeMenu(fridgetToken).observe(viewLifecycleOwner) {
            when (it) {
                is Result.Success -> {
                    Log.d(TAG, "getFridgeMenu Success")
                    showLoading(false)
                    val menuResponse = it.data
                    // A response can arrive as Success yet carry an error; only code 0 counts as a
                    // real menu, and any other code shows the server's message in a dialog.
                    if (menuResponse.error.code == 0) {
                        if (menuResponse.menuList.isEmpty()) {
                            // gone(false) is the same call showLoading uses to show its overlay,
                            // so an empty list reveals the empty layer, while the adapter still
                            // receives the empty list below.
                            requireView().findViewById<View>(R.id.emptyLayer).gone(false)
                        }
                        adapter?.setData(fridgetToken, getMenu(menuResponse.menuList))
                    } else {
                        Log.d(TAG, "ERROR ${menuResponse.error.message}")
                        showLoading(false)
                        context?.let {
                            it.showDialog(
                                getString(R.string.dialog_title_error),
                                menuResponse.error.message
                            )
                        }
                    }
                }
                is Result.Loading -> {
                    Log.d(TAG, "getFridgeMenu Loading")
                    showLoading(true)
                }
                is Result.Retry -> {
                    Log.d(TAG, "getFridgeMenu Retry ")
                    // Retry starts a fresh request and observation with the same token; the
                    // loading overlay is left as it was.
                    getFridgeMenu(fridgetToken)
                }
                is Result.Kick -> {
                    Log.d(TAG, "getFridgeMenu Kick")
                    // Kick means the session was rejected, so the user is logged out rather than
                    // shown an error.
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getFridgeMenu Exception ${it.exception.message}")
                    showLoading(false)
                    // context?.let skips the dialog when the fragment is no longer attached.
                    context?.let { cont ->
                        cont.showDialog(getString(R.string.dialog_title_error),
                            it.exception.getErrorReadable(requireContext()))
                    }
                }
            }
        }
    }

    /**
     * Along with the list, sortMenu gets a Category with id 0 whose name is the localized "all
     * products" text, and its result is what the pager shows.
     */
    private fun getMenu(menu: List<Menu>): List<Menu> {
        return menuViewModel.sortMenu(
            menu, Category(0, resources.getString(R.string.product_all_text), ""))
    }

    private fun logout() {
        // The flag is set before the view model's logout and the global logout navigation run.
        MainActivity.isFirstLocalStart = true
        menuViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // The overlay is shown while isLoading is true and hidden otherwise.
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }
}
