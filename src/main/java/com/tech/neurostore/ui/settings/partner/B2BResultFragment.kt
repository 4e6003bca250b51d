/*
 * Shows a confirmation screen after a partner request has been sent; its OK button leads back to
 * the settings screen.
 */
package com.tech.neurostore.ui.settings.partner

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.R

class B2BResultFragment : Fragment(R.layout.fragment_b2_b_result) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clicks()
    }

    private fun clicks() {
        requireView().findViewById<MaterialButton>(R.id.okButton).setOnClickListener {
            // With inclusive set to false, this pops every destination above settingsFragment but
            // keeps settingsFragment itself, so any screens opened after settings are removed in
            // one step.
            findNavController().popBackStack(R.id.settingsFragment, false)
        }
    }
}
