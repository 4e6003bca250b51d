/*
 * A static end screen with no view model or data. onViewCreated wires the toolbar's navigation
 * icon and the back button, and both pop the back stack down to mainFragment with inclusive set to
 * false. mainFragment then becomes the visible destination, and every screen above it, this one
 * included, is removed.
 */
package com.tech.neurostore.ui.fridge

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.R

/**
 * Thank-you screen shown once the fridge reports the door closed. Like PayErrorFragment, both
 * exits pop back to mainFragment and keep it.
 */
class SuccessFridgeFragment : Fragment(R.layout.fragment_success_fridge) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        clicks()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.successFridgeToolbar)
            .setNavigationOnClickListener {
                // If mainFragment is not on the back stack, popBackStack returns false and nothing
                // changes.
                findNavController().popBackStack(R.id.mainFragment, false)
            }

        requireView().findViewById<MaterialButton>(R.id.backButton)
            .setOnClickListener {
                findNavController().popBackStack(R.id.mainFragment, false)
            }
    }
}
