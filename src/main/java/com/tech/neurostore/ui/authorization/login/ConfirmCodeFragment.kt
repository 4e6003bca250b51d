/*
 * Confirms a phone number with a numeric code that is either typed in or filled from an SMS caught
 * by SmsRetriever. onCreate reads the phone number from the arguments. onViewCreated shows the
 * number, focuses the code field, starts SMS retrieval and registers the receiver with this
 * fragment as its listener. Both the Next button and onCodeReceived call authWithCode, which
 * observes the view model's result. Loading shows the overlay, a response code of 0 opens the main
 * screen, and other codes or exceptions show an error dialog.
 */
package com.tech.neurostore.ui.authorization.login

import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.forceShowKeyboard
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.receivers.SMSCodeBroadcastReceiver
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConfirmCodeFragment : Fragment(R.layout.fragment_confirm_code), SMSCodeBroadcastReceiver.SMSCodeListener {

    private val TAG = ConfirmCodeFragment::class.simpleName
    private val authViewModel by viewModel<AuthViewModel>()
    /**
     * Stays null if the "PHONE_NUMBER" argument is absent, and then neither the button nor an SMS
     * code sends a request.
     */
    private var phoneNumber: String? = null
    /**
     * One receiver per fragment instance: initRes registers it with this fragment as listener, and
     * onDestroy unregisters it.
     */
    private val broadcastReceiver = SMSCodeBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without an arguments bundle.
        phoneNumber = requireArguments().getString("PHONE_NUMBER")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        requireView().findViewById<AppCompatTextView>(R.id.confirmDescription).text =
            getString(R.string.validation_description, phoneNumber)
        requireView().findViewById<TextInputEditText>(R.id.confirmCode).requestFocus()
        context?.forceShowKeyboard()
        // Listen for the incoming verification SMS so the code can be filled in automatically
        SmsRetriever.getClient(requireContext()).apply {
            startSmsRetriever()
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // The listener is attached before registering, so the first broadcast can already reach
        // onCodeReceived.
        broadcastReceiver.initSMSCodeListener(this)
        context?.registerReceiver(broadcastReceiver, intentFilter)
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.confirmToolbar)
            .setOnClickListener {
                requireContext().hideKeyboard()
                // A toolbar tap closes the keyboard and returns to the previous screen without
                // sending anything.
                findNavController().popBackStack()
            }
        requireView().findViewById<MaterialButton>(R.id.confirmNextButton)
            .setOnClickListener {
                context?.hideKeyboard()
                val code = requireView().findViewById<TextInputEditText>(R.id.confirmCode).text.toString()
                // An empty or non-numeric code sends nothing.
                phoneNumber?.let {
                    authWithCode(
                        phoneNumber = it,
                        code = code.toIntOrNull() ?: return@setOnClickListener
                    )
                }
            }
    }

    private fun authWithCode(
        phoneNumber: String,
        code: Int
    ) {
        // Each call observes a new LiveData bound to the view lifecycle, so the observer is
        // removed when the view is destroyed.
        authViewModel.authWithCode(phoneNumber, code).observe(viewLifecycleOwner) { result ->
            when(result) {
                is Result.Loading -> {
                    Log.d(TAG, "authWithCode Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "authWithCode Success")
                    showLoading(false)
                    val resp = result.data
                    // A code of 0 in the response body means success. Any other code is turned
                    // into a readable name by getErrorName for the dialog.
                    if (resp.error.code == 0) {
                        findNavController().navigate(R.id.action_global_to_mainFragment)
                    } else {
                        Log.d(TAG, "ERROR ${resp.error.message}")
                        context?.showDialog(
                            getString(R.string.dialog_title_error),
                            resp.error.code.getErrorName(requireContext())
                        )
                    }
                }
                is Result.Exception -> {
                    Log.d(TAG, "authWithCode Exception ${result.exception.message}")
                    showLoading(false)
                    context?.showDialog(
                        getString(R.string.dialog_title_error),
                        result.exception.getErrorReadable(requireContext())
                    )
                }
                else -> {}
            }
        }
    }

    override fun onCodeReceived(code: String) {
        // The receiver lives until onDestroy, so a code may come after the view is gone.
        view ?: return
        // The field is filled so the user sees the received code, and then the same request as the
        // Next button is made without a tap.
        requireView().findViewById<TextInputEditText>(R.id.confirmCode).setText(code)
        context?.hideKeyboard()
        phoneNumber?.let {
            authWithCode(
                phoneNumber = it,
                code = code.toInt()
            )
        }
    }

    /**
     * After a timeout, SmsRetriever delivers no code. The receiver stays registered until onDestroy
     * unregisters it, since unregistering it twice throws.
     */
    override fun onTimeout() {
    }

    private fun showLoading(isLoading: Boolean) {
        // The flag is inverted before gone, so showLoading(true) passes false.
        requireView().findViewById<View>(R.id.loadingContainer).gone(isLoading.not())
    }

    override fun onDestroy() {
        // Unregistering here rather than in onDestroyView matches the receiver's fragment-long
        // lifetime.
        context?.unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }
}
