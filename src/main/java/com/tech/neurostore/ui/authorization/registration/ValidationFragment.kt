/*
 * Verifies a phone number with an SMS code and activates the account with it. The code is either
 * typed by the user or read automatically through the SMS Retriever. Arguments are read in
 * onCreate, and the retriever and broadcast receiver are started once the view exists. Both a
 * typed code and a received one go through activateUser, which shows a loading overlay and then
 * navigates to the main screen or shows an error dialog. The receiver is unregistered on timeout
 * or in onDestroy, whichever comes first, guarded by isReceiverRegistered.
 */
package com.tech.neurostore.ui.authorization.registration

import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.forceShowKeyboard
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.receivers.SMSCodeBroadcastReceiver

import kotlinx.android.synthetic.main.fragment_validation.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ValidationFragment : Fragment(R.layout.fragment_validation), SMSCodeBroadcastReceiver.SMSCodeListener {

    private val TAG = ValidationFragment::class.simpleName
    private val authViewModel: AuthViewModel by viewModel()
    private var phoneNumber: String? = null
    private val broadcastReceiver = SMSCodeBroadcastReceiver()
    private var enteredPin: String? = null

    // Unregistering a receiver that is not registered throws, so the state is tracked
    private var isReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without a bundle, while a missing
        // key only leaves the field null.
        phoneNumber = requireArguments().getString("PHONE_NUMBER")
        enteredPin = requireArguments().getString("ENTERED_PIN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRes()
        clicks()
    }

    private fun initRes() {
        // The description shows the number held by the view model, not the phoneNumber argument
        // used for activation.
        validationDescription.text = getString(R.string.validation_description, authViewModel.getPhoneNumber())
        validationCode.requestFocus()
        context?.forceShowKeyboard()

        // The retriever must be started for SMS_RETRIEVED_ACTION broadcasts to be sent, and the
        // receiver registered below listens for them.
        val client = SmsRetriever.getClient(requireContext())
        client.startSmsRetriever()

        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)

        // The listener is set before registration so the receiver already has a callback when a
        // broadcast arrives. The flag becomes true only if a context was present and registration
        // actually ran.
        broadcastReceiver.initSMSCodeListener(this)
        context?.let {
            it.registerReceiver(broadcastReceiver, intentFilter)
            isReceiverRegistered = true
        }
    }
    private fun clicks() {
        validationToolbar.setOnClickListener {
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }

        validationNextButton.setOnClickListener {
            context?.hideKeyboard()
            val code = validationCode.text.toString()
            // Without a phone number argument the button does nothing.
            phoneNumber?.let {
                activateUser(code, it)
            }
        }
    }

    override fun onCodeReceived(code: String) {
        // The receiver lives until onDestroy, so a code may come after the view is gone.
        view ?: return
        validationCode.setText(code)
        context?.hideKeyboard()
        // A received code is submitted at once, without waiting for the Next button.
        phoneNumber?.let { activateUser(code, it) }
    }

    override fun onTimeout() {
        // On timeout the receiver is released early, and clearing the flag stops onDestroy from
        // unregistering it a second time.
        if (isReceiverRegistered) {
            context?.let {
                it.unregisterReceiver(broadcastReceiver)
                isReceiverRegistered = false
            }
        }
    }

    private fun activateUser(code: String, number: String) {
        // The observation is tied to the view's lifecycle, so results stop arriving once the view
        // is destroyed.
        authViewModel.activateUser(code, number).observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "activateUser Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "activateUser Success")
                    showLoading(false)

                    // A Success with no body is treated as an error and thrown rather than shown
                    // to the user.
                    val response = result.data.body()
                        ?: throw IllegalStateException("updateNewPin ERROR")

                    // An error code of 0 means the account is activated. Any other code shows the
                    // server's message in a dialog and leaves the user here to retry.
                    if (response.error.code == 0) {
                        findNavController().navigate(R.id.action_global_to_mainFragment)
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                        context?.showDialog(getString(R.string.dialog_title_error), response.error.message)
                    }
                }
                is Result.Exception -> {
                    Log.d(TAG, "activateUser Exception ${result.exception.message}")
                    showLoading(false)
                    // Failures of the call itself are turned into readable text before they are
                    // shown.
                    context?.showDialog(getString(R.string.dialog_title_error), result.exception.getErrorReadable(
                        requireContext()))
                }
                else -> {}
            }
        })
    }

    private fun showLoading(isLoading: Boolean) {
        loadingContainer.gone(!isLoading)
    }

    override fun onDestroy() {
        // This runs only if a timeout has not already unregistered the receiver.
        if (isReceiverRegistered) {
            context?.let {
                it.unregisterReceiver(broadcastReceiver)
                isReceiverRegistered = false
            }
        }
        super.onDestroy()
    }
}
