/*
 * Supplies ViewPager2 with one ProductListFragment per Menu category and passes each page its
 * category and the fridge token as arguments. setData stores the token and replaces the whole
 * category list in one step.
 */
package com.tech.neurostore.ui.menu.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.ui.menu.ProductListFragment

class MenuListAdapter(
    fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {
    private var categoryList: MutableList<Menu> = ArrayList()
    /**
     * Read only in createFragment, which runs only after setData has made the item count above
     * zero, so the lateinit is set by then.
     */
    lateinit var fridgeToken: String

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun createFragment(position: Int): Fragment {
        val productListFragment = ProductListFragment()
        val bundle = Bundle()
        bundle.putParcelable("CATEGORY_MENU", categoryList[position])
        bundle.putString("FRIDGE_TOKEN", fridgeToken)
        productListFragment.arguments = bundle
        return productListFragment
    }

    internal fun setData(token: String, newList: List<Menu>){
        fridgeToken = token
        categoryList.clear()
        categoryList.addAll(newList)
        // Default item ids are positions, so fragments at positions still in range are kept rather
        // than rebuilt with the new arguments.
        notifyDataSetChanged()
    }

    fun getTabTitle(position: Int): String {
        // Throws IndexOutOfBoundsException for a position outside the current category list.
        return categoryList[position].category.name
    }
}
