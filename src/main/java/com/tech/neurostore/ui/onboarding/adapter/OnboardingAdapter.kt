/*
 * Supplies ViewPager2 with pages from a list of fragment instances. Callers add pages with
 * addFragment or empty the list with clearData, then call updateData so the pager re-reads the
 * list through notifyDataSetChanged.
 */
package com.tech.neurostore.ui.onboarding.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private val fragmentList = mutableListOf<Fragment>()

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    /**
     * Ids come from each fragment's hashCode, and containsItem checks the same values, so the
     * pager can match pages it already holds after updateData.
     */
    override fun getItemId(position: Int): Long {
        return fragmentList[position].hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return fragmentList.any { it.hashCode().toLong() == itemId }
    }

    fun addFragment(fragment: Fragment) {
        fragmentList.add(fragment)
    }

    fun clearData() {
        fragmentList.clear()
    }

    fun updateData() {
        notifyDataSetChanged()
    }
}
