/*
 * Collects a new PIN from the PassCodeView keypad and, once the view model's change-PIN request
 * succeeds, hands that PIN to the confirmation screen. onViewCreated registers the fragment as the
 * keypad's PasswordListener, so a completed entry reaches onPasswordEntered and then changePin.
 * changePin observes the result of settingsViewModel.changePin() on the view lifecycle and maps
 * each Result state onto the screen. Loading shows the loading container, and a Success with error
 * code 0 navigates onward. A nonzero code or an exception opens an error dialog, Retry repeats the
 * call, and Kick logs the user out.
 */
package com.tech.neurostore.ui.settings.pinchange

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.views.PassCodeView
import org.koin.androidx.viewmodel.ext.android.viewModel

class PinChangeFragment : Fragment(R.layout.fragment_pin_change),
    PassCodeView.PasswordListener {

    private val TAG = PinChangeFragment::class.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        // Without this registration the keypad's completed entry never reaches onPasswordEntered,
        // so changePin would never run.
        requireView().findViewById<PassCodeView>(R.id.keyboardPassCodeView)
            .setPasswordListener(this)
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.changePinToolbar).setOnClickListener {
            findNavController().popBackStack()
        }
    }

    override fun onPasswordEntered(newPin: String) {
        changePin(newPin)
    }

    /**
     * Both callbacks are left empty: the fragment reacts only to a completed entry.
     */
    override fun onPasswordEditAfterWrong() {}

    override fun onPasswordReset() {}

    private fun changePin(newPin: String) {
        // newPin is not passed to the view model here; it is only carried forward in the
        // navigation bundle. Binding to viewLifecycleOwner stops result delivery once the view is
        // destroyed.
        settingsViewModel.changePin().observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "changePin Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "changePin Success")
                    showLoading(false)
                    val changePinResponse = result.data
                    // Only code 0 counts as success. For example, code 0 navigates to the confirm
                    // screen, while any other code shows a dialog whose text comes from
                    // getErrorName for that code.
                    if (changePinResponse.error.code == 0) {
                        // The entered PIN leaves this fragment only through this bundle, under the
                        // key ENTERED_PIN.
                        findNavController().navigate(
                            R.id.action_pinChangeFragment_to_pinChangeConfirmFragment,
                            bundleOf("ENTERED_PIN" to newPin)
                        )
                    } else {
                        Log.d(TAG, "ERROR " + changePinResponse.error.message)
                        context?.showDialog(
                            getString(R.string.dialog_title_error),
                            changePinResponse.error.code.getErrorName(
                                requireContext()
                            )
                        )
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "changePin Retry ")
                    // Retry starts a new changePin call with the same PIN, which observes a fresh
                    // result; the loading container is left as it is.
                    changePin(newPin)
                }
                is Result.Kick -> {
                    Log.d(TAG, "changePin Kick")
                    // Kick does not hide the loading container, because logout navigates away to
                    // the global logout destination.
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "changePin Exception ${result.exception.message}")
                    showLoading(false)
                    context?.showDialog(
                        getString(R.string.dialog_title_error),
                        result.exception.getErrorReadable(requireContext())
                    )
                }
            }
        })
    }

    private fun logout() {
        // Sets the MainActivity flag first, then clears the session through the view model, then
        // jumps to the global logout destination.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone receives the negation of isLoading, so showLoading(true) passes false and
        // showLoading(false) passes true.
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }
}
