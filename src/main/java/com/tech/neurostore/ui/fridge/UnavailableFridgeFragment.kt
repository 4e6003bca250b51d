/*
 * Shows the unavailable-fridge screen, from which the user can only return to the main screen.
 * onViewCreated runs initRes, which has an empty body, and then wires the toolbar's navigation
 * icon and the next button to the same return.
 */
package com.tech.neurostore.ui.fridge

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.R

class UnavailableFridgeFragment : Fragment(R.layout.fragment_unavailable_fridge) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRes()
        clicks()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.unavailableToolbar)
            .setNavigationOnClickListener {
                // This pops back to mainFragment without removing it, so mainFragment ends up on
                // top.
                findNavController().popBackStack(R.id.mainFragment, false)
            }

        requireView().findViewById<MaterialButton>(R.id.nextButton)
            .setOnClickListener {
                // The next button does the same as the toolbar icon.
                findNavController().popBackStack(R.id.mainFragment, false)
            }
    }

    private fun initRes() {

    }
}
