/*
 * Shows a fridge's menu as tabbed, searchable pages so the user can pick wished products and send
 * them as a proposition. The fridge token is read from the arguments in onCreate; onViewCreated
 * then observes the activity-scoped view model's actions, links the ViewPager2 pages to the tabs
 * and the search box, loads or reuses the menu, and wires the toolbar back button. Both network
 * calls handle Result the same way: Loading shows the overlay, Success with error code 0 applies
 * the data, other codes and exceptions show a toast, Retry repeats the call and Kick logs out.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.Category
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.ui.menu.adapter.WishMenuListAdapter
import com.tech.neurostore.ui.menu.viewmodel.MenuViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import kotlinx.android.synthetic.main.fragment_wish_menu.*

class WishMenuFragment : Fragment(R.layout.fragment_wish_menu) {
    private val TAG = WishMenuFragment::class.simpleName

    private val menuViewModel by activityViewModels<MenuViewModel>()

    private var adapter: WishMenuListAdapter? = null

    // Caches the sorted menu across view recreations; loadMenu only requests the network while
    // this list is empty, otherwise it hands the cached list to the new adapter.
    private var categoryList: List<Menu> = listOf()

    companion object {
        // Shared by every instance of this class, since it lives in the companion object; it stays
        // null when the "FRIDGE_TOKEN" argument is absent, and then loadMenu and the send action
        // do nothing.
        var fridgeToken: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without an arguments bundle.
        fridgeToken = requireArguments().getString("FRIDGE_TOKEN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subscribe()
        // Must run before loadMenu, because loadMenu reaches the adapter through a safe call and
        // would silently skip setData if the adapter did not exist yet.
        initRes()
        loadMenu()
        clicks()
    }

    private fun subscribe() {
        // The action LiveData is shared across the activity, so a SendWishProduct raised from any
        // screen using the same view model triggers the send here; toList passes a snapshot of the
        // current selection to the request.
        menuViewModel.actionState.observe(viewLifecycleOwner) { action ->
            when (action) {
                is MenuViewModel.Action.SendWishProduct -> {
                    fridgeToken?.let { sendProposition(it, menuViewModel.selectedProductList.toList()) }
                }
                else -> {}
            }
        }
    }

    private fun initRes() {
        adapter = WishMenuListAdapter(activity as FragmentActivity)
        productListViewPager2.adapter = adapter
        productListViewPager2.isSaveEnabled = true

        // Each tab's title is looked up from the adapter by the page position it is bound to.
        TabLayoutMediator(categoryTabLayout, productListViewPager2) { tab, position ->
            tab.text = adapter?.getTabTitle(position)
        }.attach()

        productListViewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // clear the search text when flipping tabs
                if (searchEditText.text.isNotEmpty()) searchEditText.text.clear()
            }
        })

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                // NOT USED
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // NOT USED
            }

            // Filtering is applied only to the page shown at the moment of typing; switching pages
            // clears the text, so a filter never carries over to another tab.
            override fun afterTextChanged(text: Editable?) {
                val currentPage = adapter?.getItem(productListViewPager2.currentItem)
                currentPage?.filterMenu(text.toString())
            }
        })
    }

    private fun loadMenu() {
        fridgeToken?.let {
            if (categoryList.isEmpty()) getAllFridgeMenu(it)
            else adapter?.setData(categoryList)
        }
    }

    private fun clicks() {
        wishMenuToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun getAllFridgeMenu(fridgeToken: String) {
        menuViewModel.getAllFridgeMenu(fridgeToken).observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "getAllFridgeMenu Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "getAllFridgeMenu Success")
                    showLoading(false)
                    // A Success can still carry a server error: only code 0 is treated as a valid
                    // menu, any other code is turned into a localized message by getErrorName.
                    when (result.data.error.code) {
                        0 -> {
                            categoryList = getMenu(result.data.menuList)
                            adapter?.setData(categoryList)
                            // The selection state is built from the same sorted list that the
                            // adapter displays.
                            menuViewModel.generateSelectedProductList(categoryList)
                        }
                        else -> {
                            Log.d(TAG, "ERROR ${result.data.error.message}")
                            requireContext().showToast(result.data.error.code.getErrorName(requireContext()))
                        }
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "getAllFridgeMenu Retry ")
                    // Retry starts a fresh request with a new observer each time, with no limit on
                    // the number of attempts here.
                    getAllFridgeMenu(fridgeToken)
                }
                is Result.Kick -> {
                    Log.d(TAG, "getAllFridgeMenu Kick")
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getAllFridgeMenu Exception ${result.exception.message}")
                    showLoading(false)
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    private fun sendProposition(fridgeToken: String, productsId: List<Int>) {
        menuViewModel.sendProposition(fridgeToken, productsId).observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "sendProposition Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "sendProposition Success")
                    // onStale runs on every Success, before the error code is checked, so it also
                    // runs when the server rejects the proposition.
                    menuViewModel.onStale()
                    showLoading(false)
                    when (result.data.error.code) {
                        0 -> {
                            // The selection is cleared only when the send succeeds, so after an
                            // error toast the user's choices remain for another attempt.
                            menuViewModel.clearSelectedProductList()
                            findNavController().navigate(
                                R.id.action_wishMenuFragment_to_wishProductResultFragment,
                                bundleOf("message_text" to resources.getString(R.string.wish_product_result_message))
                            )
                        }
                        else -> {
                            Log.d(TAG, "ERROR ${result.data.error.message}")
                            requireContext().showToast(result.data.error.code.getErrorName(requireContext()))
                        }
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "sendProposition Retry ")
                    sendProposition(fridgeToken, productsId)
                }
                is Result.Kick -> {
                    Log.d(TAG, "sendProposition Kick")
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "sendProposition Exception ${result.exception.message}")
                    showLoading(false)
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    // sortMenu receives the raw menu plus an extra Category with id 0, an empty third field and
    // the localized "all products" label.
    private fun getMenu(menu: List<Menu>) =
        menuViewModel.sortMenu(menu, Category(0, resources.getString(R.string.product_all_text), ""))

    private fun logout() {
        // The flag is set before the view model's logout and the global logout navigation, so it
        // is already true when those run.
        MainActivity.isFirstLocalStart = true
        menuViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone receives true when loading ends and false while a request is in progress.
        loadingContainer.gone(!isLoading)
    }
}
