/*
 * Lets the user type a new PIN on a keypad view, then sends the phone number taken from the
 * fragment arguments to the view model's forgot-PIN request and observes the returned result
 * stream. If the result succeeds with error code zero, it navigates to the confirmation screen,
 * passing the phone and the entered PIN. Any other code, or an exception, shows an error dialog
 * instead. The phone number must be read in onCreate before any PIN can be handled.
 */
package com.tech.neurostore.ui.authorization.restore

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.ForgotPinResponse
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.views.PassCodeView
import kotlinx.android.synthetic.main.fragment_restore_pin.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class RestorePinFragment : Fragment(R.layout.fragment_restore_pin), PassCodeView.PasswordListener {

    private val TAG = RestorePinFragment::class.simpleName
    private val authViewModel by viewModel<AuthViewModel>()

    private var phoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. If the key is missing,
        // phoneNumber stays null and entered PINs are ignored.
        phoneNumber = requireArguments().getString("PHONE_NUMBER")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() = keyboardPassCodeView.setPasswordListener(this)

    private fun clicks() {
        restorePinToolbar.setOnClickListener {
            // Tapping the toolbar returns to the previous screen without sending a request.
            findNavController().popBackStack()
        }
    }

    /**
     * These keypad callbacks need no action on this screen.
     */
    override fun onPasswordReset() {}
    override fun onPasswordEditAfterWrong() {}

    override fun onPasswordEntered(pin: String) {
        phoneNumber?.let {
            // parseInt throws on non-digit input, and it drops leading zeros, so "0123" is
            // forwarded as 123.
            forgotPin(it, Integer.parseInt(pin))
        }
    }

    private fun forgotPin(phone: String, pin: Int) {
        // Tying the observer to viewLifecycleOwner stops updates after the view is destroyed. Each
        // entered PIN starts a new request with its own observer.
        authViewModel.forgotPin(phone).observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "forgotPin Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "forgotPin Success")
                    showLoading(false)
                    val data: ForgotPinResponse = result.data
                    // A non-zero code still arrives as Success, so its numeric code is turned into
                    // a readable name for the dialog.
                    if (data.error.code == 0) {

                        findNavController().navigate(
                            R.id.action_restorePinFragment_to_restoreConfirmFragment,
                            bundleOf("PHONE_NUMBER" to phone, "ENTERED_PIN" to pin) )

                    } else {
                        Log.d(TAG, "ERROR ${data.error.message}")
                        context?.showDialog(
                            getString(R.string.dialog_title_error),
                            data.error.code.getErrorName(requireContext())
                        )
                    }
                }
                is Result.Exception -> {
                    Log.d(TAG, "forgotPin Exception ${result.exception.message}")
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

    private fun showLoading(loading: Boolean) {
        loadingContainer.gone(!loading)
    }
}
