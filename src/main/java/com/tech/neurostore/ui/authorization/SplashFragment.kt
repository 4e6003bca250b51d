/*
 * Shows the startup screen and sends the user to onboarding, phone entry, PIN entry or the main
 * screen. Once the view exists, it subscribes to the view model's authStatus, wires the retry
 * label, and then checks connectivity. With a connection, it hides the retry label and asks the
 * view model for the auth status. Without one, it shows a toast and the retry label. Each
 * successful status maps to exactly one navigation action, and an exception result is shown in an
 * error dialog.
 */
package com.tech.neurostore.ui.authorization

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.data.network.SimpleResult
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.isInternetConnected
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashFragment : Fragment(R.layout.fragment_splash) {
    /**
     * The log tag is the class's simple name.
     */
    private val TAG = SplashFragment::class.simpleName

    private val authViewModel by viewModel<AuthViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to viewLifecycleOwner, so it is registered here rather than in
        // onCreate and is removed when the view is destroyed.
        initLiveData()
        initRes()
        clicks()
        checkIfNetworkIsAvailable()
    }

    private fun clicks() {
        // Tapping retry repeats the whole connectivity check, so if the network is still off, the
        // toast appears again and the label stays visible.
        requireView().findViewById<AppCompatTextView>(R.id.splashRetry).setOnClickListener {
            checkIfNetworkIsAvailable()
        }
    }

    private fun checkIfNetworkIsAvailable(){
        // A null context does not count as offline. It takes the else branch, which hides retry
        // and calls checkAuthStatus.
        if (context?.isInternetConnected() == false) {
            context?.showToast(getString(R.string.splash_no_internet_connection))
            requireView().findViewById<AppCompatTextView>(R.id.splashRetry).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.splashRetry).visibility = View.GONE
            authViewModel.checkAuthStatus()
        }
    }

    private fun initLiveData() {
        // Any SimpleResult case other than Success or Exception is ignored.
        authViewModel.authStatus.observe(viewLifecycleOwner) { result ->
            if (result is SimpleResult.Success) {
                when (result.data) {
                    AuthViewModel.AuthState.FIRST_START -> {
                        Log.d(TAG, "APP STATUS FIRST_START")
                        // The first-start flag is written as false before navigating to
                        // onboarding.
                        authViewModel.setFirstStart(false)
                        findNavController().navigate(R.id.action_splashFragment_to_appOnboardingFragment)
                    }

                    AuthViewModel.AuthState.PHONE_REQUIRED -> {
                        Log.d(TAG, "APP STATUS PHONE_REQUIRED")
                        findNavController().navigate(R.id.action_splashFragment_to_phoneFragment)
                    }

                    AuthViewModel.AuthState.PIN_REQUIRED -> {
                        Log.d(TAG, "APP STATUS PIN_REQUIRED")
                        // The PIN screen receives the phone number under the key PHONE_NUMBER, so
                        // the destination must read it with the same key.
                        findNavController().navigate(
                            R.id.action_splashFragment_to_authFragment,
                            bundleOf(
                                "PHONE_NUMBER" to authViewModel.getPhoneNumber()
                            )
                        )
                    }

                    AuthViewModel.AuthState.AUTH_OK -> {
                        Log.d(TAG, "APP STATUS AUTH_OK")
                        // This uses a global action rather than one declared from the splash
                        // destination.
                        findNavController().navigate(R.id.action_global_to_mainFragment)
                    }

                }
            } else if (result is SimpleResult.Exception) {
                Log.d(TAG, "Exception")
                // The dialog is skipped when the fragment has no context. Inside the block a
                // context is present, so requireContext does not throw.
                context?.let {
                    it.showDialog(
                        getString(R.string.dialog_title_error),
                        result.exception.getErrorReadable(requireContext())
                    )
                }
            }
        }
    }

    private fun initRes() {}
}
