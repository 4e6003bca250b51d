/*
 * Second onboarding slide; it only inflates fragment_onboarding_second, and its onCreate does no
 * more than the superclass call.
 */
package com.tech.neurostore.ui.onboarding.slide

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.tech.neurostore.R

class OnboardingSecondFragment : Fragment(R.layout.fragment_onboarding_second) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
