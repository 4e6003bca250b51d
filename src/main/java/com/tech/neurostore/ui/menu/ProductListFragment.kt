/*
 * Shows the products of one menu category in a two-column grid, with a footer row across both
 * columns. The category menu and the fridge token come from arguments in onCreate. Tapping a
 * product opens its detail screen, and tapping the footer opens the wish-menu screen for the same
 * fridge.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.ui.menu.adapter.ProductListAdapter

class ProductListFragment : Fragment(R.layout.fragment_product_list) {

    private val TAG = ProductListFragment::class.simpleName
    private var categoryMenu: Menu? = null
    private var fridgeToken: String? = null
    /**
     * The adapter is built lazily on first use in initRes, after the fragment has a context.
     */
    private val adapter: ProductListAdapter by lazy {
        ProductListAdapter(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireArguments()
        fridgeToken = bundle.getString("FRIDGE_TOKEN")
        // The non-null cast throws if "CATEGORY_MENU" is missing, while "FRIDGE_TOKEN" may be
        // absent.
        categoryMenu = bundle.getParcelable<Menu>("CATEGORY_MENU") as Menu
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        val layoutManager = GridLayoutManager(context, 2)
        // Span sizes decide cell widths in the 2-span grid: a product takes one span, so two fit
        // per row, and the footer takes both spans and fills its row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when(adapter.getItemViewType(position)) {
                    ProductListAdapter.ITEM_PRODUCT -> 1
                    ProductListAdapter.ITEM_FOOTER -> 2
                    else -> -1
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.productListRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.productListRecyclerView).adapter = adapter
        // The adapter gets the category's productsList.
        categoryMenu?.let {  menu ->
            adapter.setData(menu.productsList)
        }
    }

    private fun clicks() {
        adapter.onItemClick = { product ->
            findNavController().navigate(
                R.id.action_menuFragment_to_productDetailFragment,
                bundleOf("PRODUCT" to product))
        }
        // The footer click does nothing when no token was passed, because the wish-menu screen
        // needs "FRIDGE_TOKEN".
        adapter.onItemFooterClick = {
            fridgeToken?.let { token ->
                findNavController()
                    .navigate(
                        R.id.action_menuFragment_to_wishMenuFragment,
                        bundleOf("FRIDGE_TOKEN" to token))
            }
        }
    }


}
