/*
 * Confirms a PIN restore with a code sent by SMS. The phone number and new PIN come from the
 * fragment arguments, and the screen starts the SMS Retriever with a receiver that hands any
 * received code back through onCodeReceived. A code typed and submitted with the next button and a
 * code filled in from SMS both go to restorePin. restorePin observes the view model's result,
 * toggles the loading view, and on success shows the result view and returns to authFragment. On
 * failure it shows an error dialog. The receiver is registered when the view is created and
 * unregistered in onDestroy.
 */
package com.tech.neurostore.ui.authorization.restore

import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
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
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.receivers.SMSCodeBroadcastReceiver

import kotlinx.android.synthetic.main.fragment_restore_confirm.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

class RestoreConfirmFragment : Fragment(R.layout.fragment_restore_confirm),
    SMSCodeBroadcastReceiver.SMSCodeListener {

    val TAG = RestoreConfirmFragment::class.simpleName
    private val authViewModel: AuthViewModel by viewModel()
    private var phoneNumber: String? = null
    /**
     * Bundle.getInt returns 0 when the key is absent, so this is never null once onCreate has run.
     */
    private var newPinCode: Int? = null
    private val broadcastReceiver = SMSCodeBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so both values are set before initRes formats the
        // description.
        phoneNumber = requireArguments().getString("PHONE_NUMBER")
        newPinCode = requireArguments().getInt("ENTERED_PIN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        validationDescription.text =
            getString(R.string.validation_description, phoneNumber)
        validationCode.requestFocus()
        context?.forceShowKeyboard()

        // The retriever listens for a matching SMS and then broadcasts SMS_RETRIEVED_ACTION, which
        // the receiver registered below turns into onCodeReceived or onTimeout.
        val client = SmsRetriever.getClient(requireContext())
        client.startSmsRetriever()

        val intentFilter = IntentFilter().apply {
            addAction(
                SmsRetriever.SMS_RETRIEVED_ACTION
            )
        }

        // The listener is attached before registration, so the first broadcast already has a
        // target.
        broadcastReceiver.initSMSCodeListener(this)
        context?.registerReceiver(broadcastReceiver, intentFilter)
    }


    private fun clicks() {
        validationToolbar.setOnClickListener {
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }

        validationNextButton.setOnClickListener {
            context?.hideKeyboard()
            val code = validationCode.text.toString()
            Utils.whenAllNotNull(phoneNumber, newPinCode) {
                Log.d(TAG, "LIST ${it[0]}")
                // A blank field sends no request and gives no feedback.
                if (code.isNotBlank()) {
                    restorePin(
                        phoneNumber = phoneNumber!!,
                        pinCode = newPinCode!!,
                        resetCode = code.toInt()
                    )
                }
            }
        }
    }

    override fun onCodeReceived(code: String) {
        // The receiver lives until onDestroy, so a code may come after the view is gone.
        view ?: return
        validationCode.setText(code)

        Utils.whenAllNotNull(phoneNumber, newPinCode) {
            if (code.isNotBlank()) {
                restorePin(
                    phoneNumber = phoneNumber!!,
                    pinCode = newPinCode!!,
                    resetCode = code.toInt()
                )
            }
        }
    }

    override fun onTimeout() {
        // Left to onDestroy: unregistering the receiver here as well would throw there.
    }

    fun restorePin(phoneNumber: String, pinCode: Int, resetCode: Int) {
        // Observing with viewLifecycleOwner ties the observer to the view, so it stops receiving
        // results once the view is destroyed; each call adds an observer to the LiveData that
        // restorePin returns.
        authViewModel.restorePin(phoneNumber, pinCode, resetCode).observe(
            viewLifecycleOwner,
            { result ->
                when (result) {
                    is Result.Loading -> {
                        Log.d(TAG, "restorePin Loading")
                        showLoading(isLoading = true)
                    }
                    is Result.Success -> {
                        Log.d(TAG, "restorePin Success")
                        showLoading(isLoading = false)

                        val response = result.data

                        // Error code 0 means the restore succeeded. Any other code is turned into
                        // readable text by getErrorName for the dialog.
                        if (response.error.code == 0) {
                            validationResult.visibility = View.VISIBLE

                            returnToLogin()
                        } else {
                            Log.d(TAG, "ERROR ${response.error.message}")
                            context?.showDialog(getString(R.string.dialog_title_error),
                                response.error.code.getErrorName(requireContext()))
                        }

                    }
                    is Result.Exception -> {
                        Log.d(TAG, "restorePin Exception ${result.exception.message}")
                        showLoading(isLoading = false)
                        context?.showDialog(getString(R.string.dialog_title_error),
                            result.exception.getErrorReadable(requireContext()))
                    }
                    else -> {}
                }

            })
    }

    private fun returnToLogin() {
        // The coroutine uses the view's lifecycle scope, so it is cancelled if the view goes away
        // during the 2000 ms pause and no navigation happens from a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(2000)
            // Passing false keeps authFragment on the back stack and pops only the destinations
            // above it.
            findNavController().popBackStack(R.id.authFragment, false)
        }

    }

    private fun showLoading(isLoading: Boolean) {
        loadingContainer.gone(!isLoading)
    }

    override fun onDestroy() {
        // This unregisters the receiver registered in initRes. onTimeout leaves that to this call.
        context?.unregisterReceiver(broadcastReceiver)

        super.onDestroy()
    }
}
