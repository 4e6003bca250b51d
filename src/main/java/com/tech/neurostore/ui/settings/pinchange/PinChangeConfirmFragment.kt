/*
 * Confirms a new PIN by getting an SMS code, typed in or read automatically through the SMS
 * Retriever API, and sending both to SettingsViewModel.updateNewPin. onCreate reads the PIN from
 * the "ENTERED_PIN" argument. onViewCreated then starts the retriever, registers the receiver and
 * sets up the buttons. The code reaches updateNewPin either from the Next button or from
 * onCodeReceived, and each Result it returns shows the loading overlay, an error dialog, a retry,
 * a logout or a delayed return to settings. onTimeout and onDestroy share receiverRegistered so
 * the receiver is unregistered at most once.
 */
package com.tech.neurostore.ui.settings.pinchange

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.forceShowKeyboard
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.receivers.SMSCodeBroadcastReceiver

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

class PinChangeConfirmFragment : Fragment(R.layout.fragment_pin_change_confirm),
    SMSCodeBroadcastReceiver.SMSCodeListener {

    private val TAG = PinChangeConfirmFragment::class.java.simpleName
    private val settingsViewModel by viewModel<SettingsViewModel>()
    private val broadcastReceiver = SMSCodeBroadcastReceiver()
    /**
     * Null when the argument bundle has no "ENTERED_PIN" string; neither submit path runs in that
     * case.
     */
    private var newPinCode: String? = null

    // Tracks registration so the receiver is not unregistered twice (timeout, then destroy)
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        newPinCode = requireArguments().getString("ENTERED_PIN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {

        // The view!! calls are sound here because initRes only runs from onViewCreated.
        view!!.findViewById<AppCompatTextView>(R.id.validationDescription).text =
            getString(R.string.validation_description, settingsViewModel.getPhoneNumber())
        view!!.findViewById<TextInputEditText>(R.id.validationCode).requestFocus()
        context?.forceShowKeyboard()

        // The retriever is started before the receiver is registered, and SEND_PERMISSION limits
        // the broadcasts it accepts to senders holding that permission.
        val client = SmsRetriever.getClient(requireContext())
        client.startSmsRetriever()
        val filter = IntentFilter()
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // The listener is attached before registering, so a broadcast that arrives right after
        // registration already has a target.
        broadcastReceiver.initSMSCodeListener(this)
        context?.let {
            it.registerReceiver(broadcastReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
            receiverRegistered = true
        }
    }

    private fun clicks() {
        view!!.findViewById<Toolbar>(R.id.validationToolbar).setOnClickListener {
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }
        view!!.findViewById<MaterialButton>(R.id.validationNextButton).setOnClickListener {
            context?.hideKeyboard()
            val code = view!!.findViewById<TextInputEditText>(R.id.validationCode).text.toString()
            val pin = newPinCode
            // A blank code is ignored. Both strings are parsed with toInt, which throws on
            // non-numeric text.
            if (pin != null && code.isNotBlank()) {
               updateNewPin(pin.toInt(), code.toInt())
            }
        }
    }

    /**
     * Puts the code into the field so the user can see it, then submits at once without waiting
     * for Next.
     */
    override fun onCodeReceived(code: String) {
        // The receiver lives until onDestroy, so a code may come after the view is gone.
        view ?: return
        view!!.findViewById<TextInputEditText>(R.id.validationCode).setText(code)
        val pin = newPinCode
        if (pin != null) {
            context?.hideKeyboard()
            updateNewPin(pin.toInt(), code.toInt())
        }
    }

    /**
     * Unregisters once the retriever's wait ends and clears the flag, so onDestroy does not
     * unregister a second time.
     */
    override fun onTimeout() {
        if (receiverRegistered) {
            context?.unregisterReceiver(broadcastReceiver)
            receiverRegistered = false
        }
    }

    private fun updateNewPin(newPin: Int, restoreCode: Int) {
        // Each call observes a fresh LiveData tied to viewLifecycleOwner, so observation stops
        // when the view is destroyed.
        settingsViewModel.updateNewPin(newPin, restoreCode).observe(viewLifecycleOwner) {
            if (it is Result.Loading) {
                Log.d(TAG, "updateNewPin Loading")
                showLoading(true)
            } else if (it is Result.Success) {
                Log.d(TAG, "updateNewPin Success")
                showLoading(false)
                val response = it.data
                // Error code 0 means the PIN was changed; any other code is turned into dialog
                // text by getErrorName.
                if (response.error.code == 0) {
                    view!!.findViewById<ConstraintLayout>(R.id.validationResult)
                        .visibility = View.VISIBLE
                    closePinChangeFlow()
                } else {
                    Log.d(TAG, "ERROR ${response.error.message}")
                    context?.showDialog(
                        getString(R.string.dialog_title_error),
                        response.error.code.getErrorName(requireContext())
                    )
                }
            } else if (it is Result.Retry) {
                Log.d(TAG, "updateNewPin Retry ")
                // Sends the same PIN and code again, adding a new observer each time; this code
                // sets no limit on attempts.
                updateNewPin(newPin, restoreCode)
            } else if (it is Result.Kick) {
                Log.d(TAG, "updateNewPin Kick")
                logout()
            } else if (it is Result.Exception) {
                showLoading(false)
                Log.d(TAG, "updateNewPin Exception ${it.exception.message}")
                context?.showDialog(
                    getString(R.string.dialog_title_error),
                    it.exception.getErrorReadable(requireContext())
                )
            }
        }
    }

    private fun closePinChangeFlow() {
        // Runs in the view's lifecycle scope, so navigation is cancelled if the view is destroyed
        // within the 2 s that the result panel stays visible.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(2_000)
            // Pops back to settingsFragment and keeps it (inclusive = false), removing every
            // pin-change screen above it.
            findNavController().popBackStack(R.id.settingsFragment, false)
        }
    }

    private fun logout() {
        // The flag is set before the session is cleared and the global logout action runs.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }


    private fun showLoading(isLoading: Boolean) {
        view!!.findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }

    override fun onDestroy() {
        // The receiver is released in onDestroy, not onDestroyView, which is why onCodeReceived
        // checks that the view still exists.
        if (receiverRegistered) {
            context?.unregisterReceiver(broadcastReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }
}
