/*
 * Supplies ViewPager2 with one WishProductListFragment per Menu category, passing the category as
 * an argument. Each fragment it creates is stored weakly by position, so getItem can reach a live
 * page fragment. getItem returns null for a position whose fragment was never created here or has
 * since been garbage-collected.
 */
package com.tech.neurostore.ui.menu.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.ui.menu.WishProductListFragment
import java.lang.ref.WeakReference

class WishMenuListAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    private var categoryList: MutableList<Menu> = ArrayList()
    /**
     * Weak references let dropped page fragments be collected; entries are never removed, only
     * overwritten when a position is created again.
     */
    private val fragmentMap: MutableMap<Int, WeakReference<WishProductListFragment>> = mutableMapOf()

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun createFragment(position: Int): Fragment {
        val productListFragment = WishProductListFragment()

        val bundle = Bundle()
        bundle.putParcelable("CATEGORY_MENU", categoryList[position])
        productListFragment.arguments = bundle

        fragmentMap[position] = WeakReference(productListFragment)

        return productListFragment
    }

    fun getItem(position: Int): WishProductListFragment? {
        return fragmentMap[position]?.get()
    }

    internal fun setData(newList: List<Menu>){
        categoryList.clear()
        categoryList.addAll(newList)
        // fragmentMap is not cleared, so getItem can return a fragment built from the previous
        // list until its position is recreated.
        notifyDataSetChanged()
    }

    fun getTabTitle(position: Int): String {
        return categoryList[position].category.name
    }
}
