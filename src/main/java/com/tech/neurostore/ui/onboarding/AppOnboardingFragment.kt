/*
 * Runs the app's onboarding: four slides in a ViewPager2, a tab indicator kept in step with the
 * pager, and one action button. onViewCreated first builds the pager and its page callback, then
 * wires the button. The callback labels the button "next" on pages 0 to 2 and "start" on page 3. A
 * click moves forward one page, or on page 3 goes to phone entry. The count of four pages is
 * written into both the callback and the click check.
 */
package com.tech.neurostore.ui.onboarding

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tech.neurostore.R
import com.tech.neurostore.ui.onboarding.adapter.OnboardingAdapter
import com.tech.neurostore.ui.onboarding.slide.OnboardingFirstFragment
import com.tech.neurostore.ui.onboarding.slide.OnboardingFourthFragment
import com.tech.neurostore.ui.onboarding.slide.OnboardingSecondFragment
import com.tech.neurostore.ui.onboarding.slide.OnboardingThirdFragment

class AppOnboardingFragment : Fragment(R.layout.fragment_app_onboarding) {

    /**
     * Made anew for each view in initRes, since it is bound to that view's lifecycle;
     * viewLifecycleOwner throws before the view exists.
     */
    private lateinit var adapterOnboarding: OnboardingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView and viewLifecycleOwner, so they can only run once the view
        // exists, as it does here.
        initRes()
        clicks()
    }

    private fun initRes() {
        adapterOnboarding = OnboardingAdapter(
            childFragmentManager,
            viewLifecycleOwner.lifecycle
        )
        requireView().findViewById<ViewPager2>(R.id.onboardingViewPager2).adapter =
            adapterOnboarding
        // Empties the adapter, then adds the slides in order, so positions 0 to 3 map to the first
        // through fourth slide fragments.
        adapterOnboarding.clearData()
        adapterOnboarding.addFragment(OnboardingFirstFragment())
        adapterOnboarding.addFragment(OnboardingSecondFragment())
        adapterOnboarding.addFragment(OnboardingThirdFragment())
        adapterOnboarding.addFragment(OnboardingFourthFragment())

        // The mediator makes one tab per pager page and moves the tab selection with swipes. The
        // empty configure lambda leaves each tab without text or icon.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.indicatorTableLayout),
            requireView().findViewById<ViewPager2>(R.id.onboardingViewPager2)) { tab, position -> }.attach()

        requireView().findViewById<ViewPager2>(R.id.onboardingViewPager2)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    Log.d("TEST", position.toString())
                    // Every page selection makes the button visible before its label is chosen.
                    requireView().findViewById<AppCompatButton>(R.id.onboardingAction).visibility =
                        View.VISIBLE
                    // Only positions 0 to 3 exist here. Any other position would keep the previous
                    // label.
                    when (position) {
                        0, 1, 2 -> {
                            requireView().findViewById<AppCompatButton>(R.id.onboardingAction).text =
                                resources.getString(R.string.onboarding_button_next_title)
                        }
                        3 -> {
                            requireView().findViewById<AppCompatButton>(R.id.onboardingAction).text =
                                resources.getString(R.string.onboarding_button_start_title)
                        }
                    }
                    super.onPageSelected(position)
                }
            })
    }

    private fun clicks() {
        requireView().findViewById<AppCompatButton>(R.id.onboardingAction).setOnClickListener {
            val pager = requireView().findViewById<ViewPager2>(R.id.onboardingViewPager2)
            // Advance through the slides; the last one leads on to phone entry
            if (pager.currentItem < 3) {
                // For example, a click on page 1 moves to page 2. Page 3 is the last index, so the
                // next click navigates instead of advancing.
                pager.currentItem = pager.currentItem + 1
            } else {
                findNavController().navigate(R.id.action_appOnboardingFragment_to_phoneFragment)
            }
        }
    }
}
