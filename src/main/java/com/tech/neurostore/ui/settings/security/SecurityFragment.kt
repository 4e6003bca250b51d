/*
 * Shows the security settings: a PIN lock switch, a biometric unlock switch and a row that opens
 * the PIN change screen. onViewCreated first syncs both switches from SettingsViewModel and only
 * then attaches listeners, so the initial isChecked assignments run while no listener exists. The
 * biometric row is hidden unless the device reports biometric support and a PIN is enabled.
 * Unchecking the PIN switch calls the view model's disablePin and observes the Result. On success
 * biometric unlock is cleared; after a server error or an exception the PIN state is re-read, so
 * the switch returns to checked.
 */
package com.tech.neurostore.ui.settings.security

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

class SecurityFragment : Fragment(R.layout.fragment_security) {

    /**
     * Used only as the tag for Log.d calls.
     */
    private val TAG = SecurityFragment::class.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRes must come before clicks; if listeners were attached first, assigning the stored
        // states would feed them back through setBioEnabled or the PIN listener.
        initRes()
        clicks()
    }

    private fun initRes() {
        initBioState()
        initPinState()
    }

    private fun initPinState() {
        // Re-reading isPinEnabled is also how disablePin resets the switch after success or
        // failure, rather than tracking the switch's own state.
        requireView().findViewById<SwitchCompat>(R.id.settingsEnablePinSwitch).isChecked =
            settingsViewModel.isPinEnabled()
    }

    private fun initBioState() {
        // Both conditions are needed. For example, on a device with biometrics but with the PIN
        // off, the whole fingerprint container is hidden rather than shown unchecked.
        if (Utils.isPhoneHasBio(requireContext()) && settingsViewModel.isPinEnabled()) {
            requireView().findViewById<SwitchCompat>(R.id.settingsFingerprintSwitch).isChecked =
                settingsViewModel.isBioEnabled()
        } else {
            requireView().findViewById<View>(R.id.settingsFingerprintContainer).gone(true)
        }
    }

    private fun clicks() {
        // The toolbar's navigation icon only pops the back stack; no state is saved here.
        requireView().findViewById<Toolbar>(R.id.securityToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsChangePinContainer)
            .setOnClickListener {
                findNavController().navigate(R.id.action_securityFragment_to_pinChangeFragment)
            }

        requireView().findViewById<SwitchCompat>(R.id.settingsFingerprintSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                settingsViewModel.setBioEnabled(isChecked)
            }

        requireView().findViewById<SwitchCompat>(R.id.settingsEnablePinSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Turning the PIN on goes through the PIN creation screen instead of setting a
                    // flag here. A PIN still enabled means the switch is only being restored after
                    // a failed disable.
                    if (!settingsViewModel.isPinEnabled())
                        findNavController().navigate(R.id.action_securityFragment_to_pinCreateFragment)
                } else {
                    // Biometric unlock is cleared and its row hidden once the server has disabled
                    // the PIN.
                    disablePin()
                }
            }
    }

    private fun disablePin() {
        // Each call observes a new result on viewLifecycleOwner, so delivery stops if the view is
        // destroyed mid-request.
        settingsViewModel.disablePin().observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "disablePin Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "disablePin Success")
                    showLoading(false)
                    val disablePinResponse = result.data
                    // Code 0 is success. Biometric unlock is then forced off and its row hidden,
                    // because the initBioState rule needs an enabled PIN.
                    if (disablePinResponse.error.code == 0) {
                        initPinState()
                        settingsViewModel.setBioEnabled(false)
                        requireView().findViewById<View>(R.id.settingsFingerprintContainer).gone(true)
                    } else {
                        Log.d(TAG, "ERROR " + disablePinResponse.error.message)
                        requireContext().showToast(
                            disablePinResponse.error.code.getErrorName(requireContext())
                        )
                        // With the PIN still enabled, this sets the switch back to checked and
                        // re-fires its listener with isChecked true. That branch does nothing,
                        // because isPinEnabled is true.
                        initPinState()
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "disablePin Retry ")
                    // Retry repeats the disable request without touching the switch, which stays
                    // unchecked until a final result arrives.
                    disablePin()
                }
                is Result.Kick -> {
                    Log.d(TAG, "disablePin Kick")
                    // Kick leaves the loading container showing, because logout navigates to the
                    // global logout destination.
                    logout()
                }
                is Result.Exception -> {
                    showLoading(false)
                    Log.d(TAG, "disablePin Exception ${result.exception.message}")
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                    // The PIN is still enabled, so the switch shows it again.
                    initPinState()
                }
            }
        })
    }

    private fun logout() {
        // Sets the MainActivity flag before the view model clears the session and navigation
        // leaves this screen.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone receives the negation of isLoading, so showLoading(true) passes false.
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }
}
