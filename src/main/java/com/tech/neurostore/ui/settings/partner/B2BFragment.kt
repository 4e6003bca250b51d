/*
 * Shows a partner-request screen whose title, message and request type are chosen by the
 * "WAY_FROM" string argument, read in onCreate before any view work. Once the view exists, initRes
 * fills the texts for the chosen case, and clicks wires the back arrow, the phone row that opens
 * the dialer, and the contact button. sendRequest builds one text from the stored phone number,
 * the typed name and message and the type label. It sends that text through
 * SettingsViewModel.sendB2BMessage and observes the reply with the view's lifecycle, moving to the
 * result screen on success and showing an error toast on failure.
 */
package com.tech.neurostore.ui.settings.partner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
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

class B2BFragment : Fragment(R.layout.fragment_b2_b) {

    private val TAG = B2BFragment::class.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()

    /**
     * Holds one of the three "WAY_FROM_..." keys that PartnerFragment passes, or null; both
     * initRes and getTypeMessage branch on it.
     */
    private var wayFrom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment has no arguments bundle;
        // a bundle without the key only gives null.
        wayFrom = requireArguments().getString("WAY_FROM")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {

        // Any other value, null included, matches no branch, so the title and message keep
        // whatever the layout defines.
        when (wayFrom) {
            "WAY_FROM_SUPPLIER" -> initSupplier()
            "WAY_FROM_LANDLORDS" -> initLandlords()
            "WAY_FROM_BUY_FRIDGE" -> initBuyFridge()
        }
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.supplierToolbar).setNavigationOnClickListener {
            // Hides the keyboard before popping so it does not stay open over the previous screen.
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }

        requireView().findViewById<LinearLayout>(R.id.phoneLinearLayout).setOnClickListener {
            callFromDialer()
        }

        requireView().findViewById<MaterialButton>(R.id.contactMeButton).setOnClickListener {
            sendRequest()
        }

    }

    private fun initSupplier() {
        requireView().findViewById<AppCompatTextView>(R.id.b2bToolbarTitle).text =
            getString(R.string.b2bFragment_fragment_supplier_title)
        requireView().findViewById<TextView>(R.id.b2bMessageTextView).text =
            getString(R.string.b2bFragment_fragment_supplier_title_message)
    }

    private fun initBuyFridge() {
        requireView().findViewById<AppCompatTextView>(R.id.b2bToolbarTitle).text =
            getString(R.string.b2bFragment_fragment_buy_fridge_title)
        requireView().findViewById<TextView>(R.id.b2bMessageTextView).text =
            getString(R.string.b2bFragment_fragment_buy_fridge_title_message)
    }

    private fun initLandlords() {
        requireView().findViewById<AppCompatTextView>(R.id.b2bToolbarTitle).text =
            getString(R.string.b2bFragment_fragment_landlords_title)
        requireView().findViewById<TextView>(R.id.b2bMessageTextView).text =
            getString(R.string.b2bFragment_fragment_landlords_title_message)
    }

    private fun callFromDialer() {
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission. Any exception from startActivity, for example when no app handles the
        // intent, is caught here and shown as a long toast instead of crashing.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:+380000000000"))
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "No SIM Found", Toast.LENGTH_LONG).show()
        }
    }

    private fun sendRequest() {
        // The phone number comes from the view model, not from a field on this screen.
        val phoneNumber = settingsViewModel.getPhoneNumber()
        val typeMessage = getTypeMessage()
        // The Editable values are read when the button is pressed, so an empty field gives an
        // empty entry in the text.
        val name = requireView().findViewById<EditText>(R.id.nameEditText).text
        val message = requireView().findViewById<EditText>(R.id.messageEditText).text

        // %0A is the percent-encoded form of a line feed, so the entries are separated by encoded
        // line breaks rather than literal newlines.
        val text =
            "*Заявка из приложения*%0A" +
                    "*Тип:* $typeMessage%0A" +
                    "*Имя:* $name%0A" +
                    "*Номер:* $phoneNumber%0A" +
                    "*Сообщение:* $message"

        // Each button press registers a new observer. Each observer is tied to viewLifecycleOwner,
        // so it stops when the view is destroyed.
        settingsViewModel.sendB2BMessage(text).observe(
            viewLifecycleOwner
        ) { result ->
            when (result) {
                is Result.Success -> {
                    Log.d(TAG, "sendB2BMessage Success ${result.data}")
                    // Navigation happens only on Success. The action leads to B2BResultFragment,
                    // whose OK button pops back to the settings screen.
                    findNavController().navigate(R.id.action_b2BFragment_to_b2BResultFragment)
                }
                is Result.Exception -> {
                    Log.d(TAG, "sendB2BMessage Exception ${result.exception.message}")
                    // The exception detail goes only to the log; the user sees the generic
                    // undefined-error string.
                    requireContext().showToast(
                        requireContext().getString(R.string.dialog_error_undefined)
                    )
                }
                is Result.Loading -> {
                    Log.d(TAG, "sendB2BMessage Loading")
                }
                else -> {}
            }
        }
    }

    /**
     * Maps wayFrom to the type label put into the message. For example, "WAY_FROM_BUY_FRIDGE"
     * gives the fridge label, and an unknown or null value gives the fallback label instead of
     * failing.
     */
    private fun getTypeMessage() = when (wayFrom) {
        "WAY_FROM_SUPPLIER" -> {
            "Стать поставщиком"
        }
        "WAY_FROM_LANDLORDS" -> {
            "Стать арендодателем"
        }
        "WAY_FROM_BUY_FRIDGE" -> {
            "Купить холодильник"
        }

        else -> "Неизвестная заявка"
    }

}
