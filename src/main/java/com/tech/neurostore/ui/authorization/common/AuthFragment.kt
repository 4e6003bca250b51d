/*
 * Shows a sign-in screen where a user whose phone number arrives in the fragment arguments logs in
 * with a PIN or, when allowed, with a biometric prompt. PassCodeView hands the typed PIN to
 * onPasswordEntered, which sends it through AuthViewModel and observes the returned Result stream.
 * On success the server's error code picks the outcome: 0 opens the main screen, 907 turns the
 * hint into a red incorrect-PIN message, and any other code shows an error dialog. The back button
 * must be pressed twice within 2000 ms to close the activity.
 */
package com.tech.neurostore.ui.authorization.common

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.biometric.auth.AuthPromptErrorException
import androidx.biometric.auth.AuthPromptFailureException
import androidx.biometric.auth.AuthPromptHost
import androidx.biometric.auth.Class2BiometricAuthPrompt
import androidx.biometric.auth.authenticate
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.views.PassCodeView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class AuthFragment : Fragment(R.layout.fragment_auth), PassCodeView.PasswordListener {

    //****************//
    // VIEW MODELS (*)
    // ****************//

    private val authViewModel: AuthViewModel by viewModel()

    //***********//
    // FIELDS (*)
    //***********//

    private val TAG = AuthFragment::class.java.simpleName
    /**
     * True only between a first back press and the reset 2000 ms later; a second press inside that
     * window finishes the activity.
     */
    var backPressedOnce = false
    private var phoneNumber: String? = null

    //****************//
    // INITIALISATION (*)
    //****************//

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. If the key is absent,
        // phoneNumber stays null, and both PIN entry and the restore link then do nothing.
        phoneNumber = requireArguments().getString("PHONE_NUMBER")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The PIN listener is registered before initBioRes, which may open the biometric prompt at
        // once, so the keypad still works if that prompt is dismissed.
        initRes()
        initBackPressed()
        clicks()
        initBioRes()
    }

    private fun initBioRes() {
        val isPhoneHasBio = Utils.isPhoneHasBio(requireContext())
        val isUserPreferredBio = authViewModel.isBioEnabled()
        val isTokenExist = authViewModel.isHasToken()

        // All three checks must pass. If any one fails, the biometric preference is switched off
        // through the view model and only the PIN keypad is used.
        if (isPhoneHasBio && isUserPreferredBio && isTokenExist) {
            Log.d(TAG, "ENTER WITH BIO")
            // The biometric button is revealed only on this path. The buttonSoft click in clicks()
            // reopens the same prompt.
            requireView().findViewById<PassCodeView>(R.id.keyboardPassCodeView).showBiometricButton()
            showHardBioAuth()
        } else {
            Log.d(TAG, "ENTER WITH PASSWORD")
            authViewModel.setBioEnabled(false)
        }
    }

    private fun initRes() {
        requireView().findViewById<PassCodeView>(R.id.keyboardPassCodeView).setPasswordListener(this)
    }

    private fun clicks() {
        requireView().findViewById<ImageButton>(R.id.buttonSoft).setOnClickListener {
            showHardBioAuth()
        }
        requireView().findViewById<TextView>(R.id.authPinRestore).setOnClickListener {
            phoneNumber?.let {
                findNavController().navigate(R.id.action_authFragment_to_restorePinFragment, bundleOf("PHONE_NUMBER" to it))
            }
        }
    }

    //****************//
    // CALLBACKS (*)
    //****************//


    override fun onPasswordReset() {
        // not required
    }

    override fun onPasswordEntered(pin: String) {
        // The PIN string is converted to an Int before sending, so leading zeros are lost; for
        // example "0123" is sent as 123.
        phoneNumber?.let { authWithPin(it, pin.toInt()) }
    }

    /**
     * Restores the default hint text and black colour after the red incorrect-PIN state set for
     * code 907.
     */
    override fun onPasswordEditAfterWrong() {
        requireView().findViewById<TextView>(R.id.authPinHint).text = getString(R.string.auth_login_hint)
        requireView().findViewById<TextView>(R.id.authPinHint).setTextColor(resources.getColor(R.color.colorTextBlack, null))
    }

    //****************//
    // FUNCTIONS (*)
    //****************//

    private fun authWithPin(phoneNumber: String, pin: Int) {
        // Each PIN entry gets a new LiveData from the view model. It is observed with
        // viewLifecycleOwner, so its observer is removed when the view is destroyed.
        authViewModel.authWithPin(phoneNumber, pin).observe(viewLifecycleOwner, { res ->
            when (res) {
                is Result.Exception -> {
                    Log.d(TAG, "authWithPin Exception ${res.exception.message}")
                    showLoading(false)
                    // Using context?.let skips the dialog if the fragment is no longer attached
                    // when the result arrives.
                    context?.let { it.showDialog(getString(R.string.dialog_title_error), res.exception.getErrorReadable(requireContext())) }
                }
                is Result.Loading -> {
                    Log.d(TAG, "authWithPin Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "authWithPin Success")
                    showLoading(false)
                    val data = res.data
                    // The request itself succeeded at this point, but the response body still
                    // carries its own error code, which chooses the branch.
                    when (data.error.code) {
                        0 -> {
                            findNavController().navigate(R.id.action_global_to_mainFragment)
                        }
                        907 -> {
                            requireView().findViewById<TextView>(R.id.authPinHint).text = getString(R.string.pin_error_incorrect)
                            requireView().findViewById<TextView>(R.id.authPinHint).setTextColor(resources.getColor(R.color.colorTextRed, null))
                        }
                        else -> {
                            Log.d(TAG, "ERROR ${data.error.message}")
                            // Codes other than 0 and 907 are turned into a message by getErrorName
                            // and shown in a dialog.
                            context?.let { it.showDialog(getString(R.string.dialog_title_error), data.error.code.getErrorName(requireContext())) }
                        }
                    }
                }
                else -> {}
            }
        })
    }

    private fun showLoading(isLoading: Boolean) {
        val loadingContainer = requireView().findViewById<View>(R.id.loadingContainer)
        loadingContainer.gone(!isLoading)
    }

    private fun showHardBioAuth() {
        // The second string is the prompt's negative button text. setConfirmationRequired(true)
        // asks for an explicit confirm tap after passive biometrics.
        val promptInfo = Class2BiometricAuthPrompt.Builder(
            resources.getString(R.string.auth_title_fingerprint),
            resources.getString(R.string.auth_use_pin)
        ).setConfirmationRequired(true).build()

        // lifecycleScope cancels the suspended authenticate call if the fragment is destroyed.
        // Errors and failures, including the user pressing the negative button, are only logged,
        // which leaves the user on the PIN screen.
        lifecycleScope.launch {
            try {
                promptInfo.authenticate(AuthPromptHost(this@AuthFragment))
                Log.d(TAG, "BIO IS OK")
                findNavController().navigate(R.id.action_global_to_mainFragment)
            } catch (exception: AuthPromptErrorException) {
                Log.e("AuthPromptError", exception.message ?: "no message")
            } catch (exception: AuthPromptFailureException) {
                Log.e("AuthPromptFailure", exception.message ?: "no message")
            }
        }
    }

    private fun initBackPressed() {
        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        // While the view exists, it takes over the default back behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backPressedOnce) {
                    requireActivity().finish()
                } else {
                    backPressedOnce = true
                    Toast.makeText(context, getString(R.string.app_text_exit), Toast.LENGTH_SHORT).show()
                    // GlobalScope is not tied to the fragment's lifecycle, so the flag is reset
                    // after 2000 ms even if the screen has already been left.
                    GlobalScope.launch {
                        delay(2000)
                        backPressedOnce = false
                    }
                }
            }
        })
    }
}
