/*
 * Asks the user to type a PIN a second time on a PassCodeView and, if it matches, enables it
 * through SettingsViewModel. The first entry comes from the "ENTERED_PIN" argument. The view calls
 * back into this fragment through PasswordListener. On a match, the result is observed: code 0
 * returns to securityFragment, other codes and exceptions show a toast, Retry repeats the request,
 * and Kick logs out. A mismatch turns the title into a red error, which onPasswordEditAfterWrong
 * restores to the black prompt.
 */
package com.tech.neurostore.ui.authorization.registration

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import com.tech.neurostore.utils.views.PassCodeView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class PinConfirmFragment : Fragment(R.layout.fragment_pin_confirm), PassCodeView.PasswordListener {

    private val TAG = PinConfirmFragment::class.simpleName
    private val settingsViewModel by viewModel<SettingsViewModel>()
    /**
     * If the argument is missing this stays null, so no typed PIN can match and enablePin is never
     * reached.
     */
    private var enteredPin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enteredPin = requireArguments().getString("ENTERED_PIN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        // Registers this fragment so PassCodeView reports entry, reset and edit-after-wrong
        // events.
        requireView().findViewById<PassCodeView>(R.id.keyboardPassCodeView).setPasswordListener(this)
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.confirmPinToolbar)
            .setOnClickListener {
                findNavController().popBackStack()
            }
    }

    override fun onPasswordEntered(pin: String) {
        // Strings are compared, so "0123" does not match "123" even though both would become 123
        // as Int.
        if (pin == enteredPin) {
            // toInt drops leading zeros, so "0042" is sent as 42.
            enablePin(pin.toInt())
        } else {
            // Show the mismatch message after a short pause
            viewLifecycleOwner.lifecycleScope.launch {
                // The coroutine runs in the view lifecycle scope, so it is cancelled if the view
                // is destroyed during the pause.
                delay(1000L)
                requireView().findViewById<TextView>(R.id.pinTitle).text =
                    getString(R.string.pin_error_different)
                requireView().findViewById<TextView>(R.id.pinTitle).setTextColor(resources.getColor(R.color.colorTextRed, null))
            }
        }
    }

    /**
     * A reset needs no title change here.
     */
    override fun onPasswordReset() {}

    override fun onPasswordEditAfterWrong() {
        // Restores the normal prompt and colour once the user starts editing after a mismatch.
        requireView().findViewById<TextView>(R.id.pinTitle).text =
            getString(R.string.pin_confirm)
        requireView().findViewById<TextView>(R.id.pinTitle).setTextColor(resources.getColor(R.color.colorTextBlack, null))
    }

    private fun enablePin(
        pin: Int
    ) {
        settingsViewModel.enablePin(pin).observe(viewLifecycleOwner) { result ->
            when(result) {
                is Result.Loading -> {
                    Log.d(TAG, "enablePin Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "enablePin Success")
                    showLoading(false)
                    val resp = result.data
                    if (resp.error.code == 0) {
                        // With inclusive false, the screens above securityFragment are removed and
                        // securityFragment itself stays on the stack.
                        findNavController().popBackStack(R.id.securityFragment, false)
                    } else {
                        Log.d(TAG, "ERROR ${resp.error.message}")
                        requireContext().showToast(resp.error.code.getErrorName(requireContext()))
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "enablePin Retry ")
                    // Repeats the request with the same PIN, and the new call observes its own
                    // LiveData.
                    enablePin(pin)
                }
                is Result.Kick -> {
                    Log.d(TAG, "enablePin Kick")
                    // A Kick result ends the session through logout.
                    logout()
                }
                is Result.Exception -> {
                    showLoading(false)
                    Log.d(TAG, "disablePin Exception ${result.exception.message}")
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    private fun logout() {
        // The MainActivity flag is set before the session is cleared and the app navigates to the
        // logout destination.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // Same overlay toggle as elsewhere: true shows the loading container, false hides it.
        requireView().findViewById<View>(R.id.loadingContainer).gone(isLoading.not())
    }
}
