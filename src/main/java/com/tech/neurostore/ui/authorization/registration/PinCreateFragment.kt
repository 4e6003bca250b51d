/*
 * Shows a PIN keypad and, once a full PIN is entered, moves to the confirmation screen with that
 * PIN in the navigation arguments under "ENTERED_PIN". The fragment registers itself as the
 * keypad's listener when its view is created. Tapping the toolbar pops back to the previous
 * screen.
 */
package com.tech.neurostore.ui.authorization.registration

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.tech.neurostore.R
import com.tech.neurostore.utils.views.PassCodeView

import kotlinx.android.synthetic.main.fragment_pin_create.*

class PinCreateFragment : Fragment(R.layout.fragment_pin_create), PassCodeView.PasswordListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRes()
        clicks()
    }

    private fun initRes() {
        keyboardPassCodeView.setPasswordListener(this)
    }
    private fun clicks() {
        createPinToolbar.setOnClickListener { findNavController().popBackStack() }
    }

    override fun onPasswordReset() {
    }

    override fun onPasswordEditAfterWrong() {
    }

    // The PIN is passed on only through the navigation arguments; this fragment keeps no copy of
    // it.
    override fun onPasswordEntered(pin: String) {
        findNavController().navigate(
            R.id.action_pinCreateFragment_to_pinConfirmFragment,
            bundleOf("ENTERED_PIN" to pin)
        )
    }
}
