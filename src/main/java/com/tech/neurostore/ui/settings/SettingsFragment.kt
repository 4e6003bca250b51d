/*
 * Click listeners are attached once the view exists. Six rows simply navigate by action id, while
 * the bonus and language rows observe a LiveData of Result with viewLifecycleOwner. Both observers
 * treat Retry by issuing the same call again and Kick by logging out. Choosing a language stores
 * the preference first, then sends the resolved code to the server and recreates the activity
 * whatever the server answers, so the new locale applies either way.
 */
package com.tech.neurostore.ui.settings

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.preferences.PreferencesStore
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showBonusWalletDialog
import com.tech.neurostore.utils.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Settings hub of the bottom bar: the user's phone, the entries to the wallet, security, history,
 * certificates, partner and support screens, the bonus balance, the language and logout.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    private val TAG = SettingsFragment::class.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()

    /**
     * Values stored in the Language preference. LOCALE_SYS keeps the device locale; the others are
     * handed to changeLocale by MainActivity.attachBaseContext.
     */
    private val languages = listOf(PreferencesStore.LOCALE_SYS, "uk", "ru", "en")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    /**
     * Read once per view; a phone changed while the screen is open shows only after the view is
     * rebuilt.
     */
    private fun initRes() {
        requireView().findViewById<TextView>(R.id.settingsPhoneTextView).text =
            settingsViewModel.getPhoneNumber()
    }

    private fun clicks() {
        navigateOnClick(R.id.settingsWalletTextView, R.id.action_settingsFragment_to_tokenCardWalletFragment)
        navigateOnClick(R.id.settingsSecurityTextView, R.id.action_settingsFragment_to_securityFragment)
        navigateOnClick(R.id.settingsHistoryTextView, R.id.action_settingsFragment_to_historyTransactionFragment)
        navigateOnClick(R.id.settingsCertificateTextView, R.id.action_settingsFragment_to_certificateFragment)
        navigateOnClick(R.id.settingsPartnerTextView, R.id.action_settingsFragment_to_partnerFragment)
        navigateOnClick(R.id.settingsSupportTextView, R.id.action_settingsFragment_to_supportFragment)

        requireView().findViewById<TextView>(R.id.settingsBonusTextView).setOnClickListener {
            getUserBonus()
        }
        requireView().findViewById<TextView>(R.id.settingsLanguageTextView).setOnClickListener {
            showLanguageDialog()
        }
        requireView().findViewById<TextView>(R.id.settingsLogoutTextView).setOnClickListener {
            logout()
        }
    }

    private fun navigateOnClick(viewId: Int, actionId: Int) {
        requireView().findViewById<TextView>(viewId).setOnClickListener {
            findNavController().navigate(actionId)
        }
    }

    private fun getUserBonus() {
        settingsViewModel.getUserBonus().observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "getUserBonus Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "getUserBonus Success")
                    showLoading(false)
                    val response = result.data
                    // Error code 0 is the only success case here; any other code shows a toast
                    // whose text getErrorName derives from that code.
                    if (response.error.code == 0) {
                        showBonusWalletDialog(requireContext())
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                        requireContext().showToast(response.error.code.getErrorName(requireContext()))
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "getUserBonus Retry ")
                    // Leaves the loading overlay up; the repeated call starts over from Loading
                    // and controls it from there.
                    getUserBonus()
                }
                is Result.Kick -> {
                    Log.d(TAG, "getUserBonus Kick")
                    // Kick goes through the same logout as the logout row, which also leaves this
                    // screen.
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getUserBonus Exception ${result.exception.message}")
                    showLoading(false)
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                }
            }
        })
    }

    private fun showLanguageDialog() {
        // which indexes languages directly, so the i-th name in settings_hub_language_names must
        // describe languages[i]. For example, tapping the second name stores "uk".
        val names = resources.getStringArray(R.array.settings_hub_language_names)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_hub_language)
            .setItems(names) { _, which ->
                settingsViewModel.setCurrentLanguage(languages[which])
                // getCurrentLanguage gives the device language when "System" was chosen.
                updateLanguage(settingsViewModel.getCurrentLanguage())
            }
            .show()
    }

    private fun updateLanguage(language: String) {
        settingsViewModel.updateLanguage(language).observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "updateLanguage Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    // Loading stays shown, because recreate replaces the activity and this view
                    // anyway.
                    Log.d(TAG, "updateLanguage Success")
                    val response = result.data
                    // A nonzero code is only logged: the preference was already saved in the
                    // dialog, so the new language applies locally even when the server rejects it.
                    if (response.error.code != 0) Log.d(TAG, "ERROR ${response.error.message}")
                    // The stored choice is applied by MainActivity.attachBaseContext on recreate.
                    requireActivity().recreate()
                }
                is Result.Retry -> {
                    Log.d(TAG, "updateLanguage Retry ")
                    // Resends the same resolved code without storing it again; the preference was
                    // saved before the first attempt.
                    updateLanguage(language)
                }
                is Result.Kick -> {
                    Log.d(TAG, "updateLanguage Kick")
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "updateLanguage Exception ${result.exception.message}")
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                    // Also recreates after the toast, so a failed upload still applies the locally
                    // stored language.
                    requireActivity().recreate()
                }
            }
        })
    }

    private fun logout() {
        // Shared by the logout row and every Kick result. The static flag on MainActivity is set
        // first, then settingsViewModel.logout() runs and the global logout action navigates away.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // The argument is the inverse of isLoading, so showLoading(true) calls gone(false).
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }
}
