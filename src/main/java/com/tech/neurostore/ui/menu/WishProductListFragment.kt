package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.data.network.respopses.Product
import com.tech.neurostore.ui.menu.adapter.WishProductListAdapter
import com.tech.neurostore.ui.menu.viewmodel.MenuViewModel
import com.tech.neurostore.utils.showToast
import java.util.Locale

class WishProductListFragment : Fragment(R.layout.fragment_wish_product_list) {

    private val TAG = this::class.simpleName

    /**
     * Scoped to the host activity, so the selected product list and action state are shared with
     * other fragments of the same activity.
     */
    private val menuViewModel by activityViewModels<MenuViewModel>()
    /**
     * Built lazily because requireContext() only works once the fragment is attached; first use is
     * in onViewCreated.
     */
    private val adapter by lazy { WishProductListAdapter(requireContext()) }

    /**
     * Set once in onCreate from the fragment arguments; filtering always starts from its full
     * productsList.
     */
    private var categoryMenu: Menu? = null
    /**
     * Holds the result of the last filterMenu call.
     */
    private var filteredMenu = mutableListOf<Product>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // The arguments must carry a Menu under "CATEGORY_MENU"; otherwise this cast throws and
        // the fragment cannot be created.
        categoryMenu = requireArguments().getParcelable<Parcelable>("CATEGORY_MENU") as Menu
    }

    private fun subscribe() {
        // Bound to viewLifecycleOwner, so subscribe must run from onViewCreated, after the view
        // exists.
        menuViewModel.actionState.observe(viewLifecycleOwner){
            when (it) {
                is MenuViewModel.Action.UpdateWishProduct -> {
                    // Passes a copy (toList) of the shared selection so the adapter reflects the
                    // latest adds and removals.
                    adapter.setSelectedProductListData(menuViewModel.selectedProductList.toList())
                }
                else -> {}
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscribe()
        initRes()
        clicks()
        initAnimationButton()
    }



    private fun initRes() {
        requireView().findViewById<RecyclerView>(R.id.productListRecyclerView).adapter = adapter
        categoryMenu?.let {
            // Gives the adapter the current selection from the shared view model before the
            // product rows are set.
            adapter.setSelectedProductListData(menuViewModel.selectedProductList.toList())
            adapter.setData(it.productsList)
        }
    }

    private fun initAnimationButton() {
        val screenHeight = requireContext().resources.displayMetrics.heightPixels
        Log.d("ANIM", "screenHeight ${screenHeight}")

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.productListRecyclerView)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        // Read once when the listener is installed; filterMenu reinstalls the listener so this
        // count follows the newly set list.
        val itemCount = layoutManager.itemCount

        requireView().findViewById<RecyclerView>(R.id.productListRecyclerView).setOnScrollChangeListener { view, x, y, oldX, oldY ->

            val lastVisiblePosition: Int = layoutManager.findLastVisibleItemPosition()
            // For example, with 10 items and position 9 last visible, 10 == 9 + 1, so the final
            // row is on screen.
            if (itemCount == lastVisiblePosition + 1) {
                //last item is visible and now you get the location of that item

                val viewHolder = requireView().findViewById<RecyclerView>(R.id.productListRecyclerView)
                    .findViewHolderForAdapterPosition(lastVisiblePosition)
                //  Расчитываем расстояние до нижней кнопки
                val anchorView = viewHolder?.itemView?.findViewById<ConstraintLayout>(R.id.filterRootConstraintLayout)

                // Null when the last row's holder is not yet laid out or its view lacks
                // filterRootConstraintLayout; the button is then left where it is.
                if (anchorView != null) {
                    val location = IntArray(2)
                    anchorView.getLocationInWindow(location)

                    val top: Int = location[1]
                    Log.d("ANIM", "anchorView TOP ${top}")
                    if (top <= screenHeight) {
                        Log.d("ANIM", "Animation")
                        //  Если верх элемента оказался в пределах экрана, то начинаем анимацию для кнопки
                        val distance = location[1] - screenHeight
                        Log.d("ANIM", "distance ${distance}")

                        requireView().findViewById<Button>(R.id.wantButton).translationY = distance.toFloat()
                        Log.d("ANIM", "wantButton ${requireView().findViewById<Button>(R.id.wantButton).top}")
                    }

                }
            } else  requireView().findViewById<Button>(R.id.wantButton).translationY = 0f
        }
    }

    private fun clicks() {
        // Opens product details, passing the tapped product under "PRODUCT".
        adapter.onItemClick = {  product ->
            findNavController().navigate(R.id.action_wishMenuFragment_to_productDetailFragment, bundleOf("PRODUCT" to product))
        }

        adapter.onItemFooterClick = {
            findNavController().navigate(R.id.action_wishMenuFragment_to_wishProductMessageFragment)
        }

        // The selected flag decides whether the product is added to or removed from the shared
        // selection.
        adapter.onSelectedClick = { product, selected ->
            if (selected)
                menuViewModel.addToSelectedProductList(product)
            if (!selected)
                menuViewModel.removeFromSelectedProductList(product)
        }

        requireView().findViewById<Button>(R.id.wantButton).setOnClickListener {
            // Sends only when at least one product is selected; otherwise a toast tells the user
            // nothing was chosen.
            if (menuViewModel.selectedProductList.isNotEmpty())
                menuViewModel.sendWishProduct()
            else
                requireContext().showToast(resources.getString(R.string.order_dishes_list_no_choice_toast))
        }


    }

    /**
     * Case-insensitive substring match on product names using Locale.ROOT; an empty text matches
     * every product.
     */
    fun filterMenu(text: String) {
        categoryMenu?.let { menu ->
            filteredMenu = menu.productsList.filter { product ->
                product.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))
            }.toMutableList()

            adapter.setData(filteredMenu)
            // Re-registers the scroll listener so its captured item count matches the filtered
            // list.
            initAnimationButton()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the filter, restoring the full category list and resetting the button listener
        // for the next visit.
        filterMenu("")
    }
}
