/*
 * Shows a payment-error screen that only lets the user go back to the main screen. Once the view
 * exists, onViewCreated wires the toolbar's navigation icon and the back button to the same
 * action.
 */
package com.tech.neurostore.ui.fridge

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.R

class PayErrorFragment : Fragment(R.layout.fragment_pay_error) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        clicks()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.payErrorToolbar)
            .setNavigationOnClickListener {
                // With inclusive set to false, every destination above mainFragment is popped and
                // mainFragment stays on top. If mainFragment is not on the back stack, nothing is
                // popped.
                findNavController().popBackStack(R.id.mainFragment, false)
            }

        requireView().findViewById<MaterialButton>(R.id.backButton)
            .setOnClickListener {
                findNavController().popBackStack(R.id.mainFragment, false)
            }
    }
}
