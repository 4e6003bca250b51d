/*
 * Shows a support form for an order problem: the toolbar pops back, a row opens a support chat,
 * and the contact button builds a message from the stored phone number and the typed text, then
 * sends it through the settings view model. The send result arrives as LiveData observed on the
 * view lifecycle. Success navigates to a result screen, an exception shows a generic error toast,
 * and loading is only logged.
 */
package com.tech.neurostore.ui.settings.history

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

class SupportHistoryFragment : Fragment(R.layout.fragment_support_history) {
    private val TAG = this::class.java.simpleName
    /**
     * Resolved lazily through Koin and scoped to this fragment, so it is created on first use.
     */
    private val settingsViewModel: SettingsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRes()
        clicks()
    }

    /**
     * Runs from onViewCreated because every lookup here uses requireView(), which throws before
     * the view exists or after it is destroyed.
     */
    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.supportHistoryToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<LinearLayout>(R.id.telegramLinearLayout).setOnClickListener {
            openTelegram()
        }

        requireView().findViewById<MaterialButton>(R.id.contactMeButton).setOnClickListener {
            requireContext().hideKeyboard()
            sendRequest()
        }
    }

    /**
     * The first intent is pinned to the messenger app's package. If starting it throws, for
     * example because no activity in that package can handle it, the same link is opened without a
     * package so that any handler, such as a browser, can take it.
     */
    private fun openTelegram() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support_bot"))
            intent.setPackage("org.telegram.messenger")
            startActivity(intent)
        } catch (e: Exception) {
            Log.d(TAG, "Telegram app is not installed")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support_bot")))
        }
    }

    private fun sendRequest() {

        // The stored phone number is put into the message as it is.
        val phone = settingsViewModel.getPhoneNumber()
        // %0A is a URL-encoded line break
        val msg = "*Заявка из приложения*%0A" +
                "*Тип:* Ошибка в заказе%0A" +
                "*Номер:* ${phone}%0A" +
                "*Сообщение:* ${requireView().findViewById<EditText>(R.id.messageEditText).text}"

        // The observer is bound to viewLifecycleOwner, so it stops receiving results once this
        // view is destroyed.
        settingsViewModel.sendSupportHistoryMessage(msg).observe(viewLifecycleOwner) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG,"sendSupportHistoryMessage Loading")
                }
                is Result.Success -> {
                    Log.d(TAG,"sendSupportHistoryMessage Success ${it.data}")
                    // Leaving the form on success means the typed message is not kept on this
                    // screen.
                    findNavController().navigate(R.id.action_supportHistoryFragment_to_b2BResultFragment)
                }
                is Result.Exception -> {
                    Log.d(TAG,"sendSupportHistoryMessage Exception ${it.exception.message}")
                    requireContext().showToast(requireContext().getString(R.string.dialog_error_undefined))
                }
                else -> {}
            }
        }
    }


    private fun initRes() {

    }
}
