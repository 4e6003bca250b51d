/*
 * Collects a bank card's number, expiry date and CVV on a form, checks them as they are typed, and
 * sends them through the wallet view model to be stored as a token card. Text watchers format the
 * number and date fields, move focus between fields, and turn the submit button on only when
 * validate() passes. validate() keeps no state of its own: each time it runs, it re-reads every
 * field and the number layout's error. A camera scanner, started through an activity result
 * launcher, can fill in the number. The add request's results drive a loading overlay, navigation
 * to a 3-D Secure screen, error dialogs, a repeat of the request, or logout.
 */
package com.tech.neurostore.ui.wallet

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.showToast
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.views.MaskWatcher

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.viewModel

class AddTokenCardFragment : Fragment(R.layout.fragment_add_token_card) {

    private val TAG = this::class.java.simpleName
    private val walletViewModel by viewModel<WalletViewModel>()
    /**
     * Set in subscribe() during onViewCreated. openScan() launches through it and does nothing
     * while it is still null.
     */
    private var cardScannerLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscribe()
        initRes()
        clicks()
        // The button starts disabled, and from then on only the text watchers below turn it on.
        setEnableButton(false)
    }

    private fun subscribe() {
        // The scanned number is written with setText, so the number field's text watchers run just
        // as they do for typed input.
        cardScannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data == null) {
                // The scanner was left without a card: the form stays as it was.
                Log.d(TAG, "Card Scanner: no result")
            }
            if (result.data != null) {
                // If the extra is missing, scanResult is null, and setText(null) leaves the number
                // field empty.
                val scanResult: CreditCard? = result.data?.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)
                view?.findViewById<TextInputEditText>(R.id.addCardNumber)!!.setText(scanResult?.cardNumber)
            }
        }
    }

    private fun initRes() {
        // The mask has 19 characters: 16 digits and 3 spaces. This is why the number watcher below
        // treats a length of 19 as a complete number.
        view?.findViewById<TextInputEditText>(R.id.addCardNumber)!!.addTextChangedListener(
            MaskWatcher("#### #### #### ####")
        )
        view?.findViewById<TextInputEditText>(R.id.addCardDate)!!.addTextChangedListener(MaskWatcher("##/##"))
        view?.findViewById<TextView>(R.id.addCardNumber)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if ((s?.length ?: 0) == 19) {
                    // Spaces are stripped before the check. A failed check sets the layout error,
                    // and validate() reads that error, so the button stays off until a valid
                    // number replaces it.
                    if (!Utils.validateCreditCardNumber(s.toString().replace(" ", ""))) {
                        view?.findViewById<TextInputLayout>(R.id.addCardNumberLayout)!!.error = requireContext().getString(R.string.add_token_card_fragment_card_text_error)
                        setEnableButton(validate())
                    } else {
                        // The error is cleared only once a complete, valid number is entered.
                        // While the number is shorter than 19 characters the old error stays, but
                        // the button is off anyway.
                        if (view?.findViewById<TextInputLayout>(R.id.addCardNumberLayout)!!.error?.isNotEmpty() == true) {
                            view?.findViewById<TextInputLayout>(R.id.addCardNumberLayout)!!.error = null
                        }
                        setEnableButton(validate())
                        // A complete, valid number moves focus on to the expiry date.
                        view?.findViewById<TextInputEditText>(R.id.addCardDate)!!.requestFocus()
                    }
                } else {
                    setEnableButton(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        view?.findViewById<TextView>(R.id.addCardDate)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // "##/##" is 5 characters long. Once the date is complete, the whole form is
                // checked and focus moves to the CVV.
                if ((s?.length ?: 0) == 5) {
                    setEnableButton(validate())
                    view?.findViewById<TextInputEditText>(R.id.addCardCvv)!!.requestFocus()
                } else {
                    setEnableButton(false)
                }
                // Deleting the last date character sends focus back to the number, so backspacing
                // can carry on into the previous field.
                if ((s?.length ?: 0) == 0) {
                    view?.findViewById<TextInputEditText>(R.id.addCardNumber)!!.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        view?.findViewById<TextView>(R.id.addCardCvv)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A CVV is complete at exactly 3 characters. Any other length disables the button,
                // and an empty CVV sends focus back to the date.
                if ((s?.length ?: 0) == 3) {
                    setEnableButton(validate())
                } else {
                    setEnableButton(false)
                }
                if ((s?.length ?: 0) == 0) {
                    view?.findViewById<TextInputEditText>(R.id.addCardDate)!!.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    private fun clicks() {
        view?.findViewById<Toolbar>(R.id.addCardToolbar)!!.setNavigationOnClickListener {
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }
        view?.findViewById<AppCompatImageView>(R.id.addCardScan)!!.setOnClickListener {
            openScan()
        }
        view?.findViewById<MaterialButton>(R.id.addCardButton)!!.setOnClickListener {
            addCard()
        }
    }

    private fun addCard() {
        val number = requireView().findViewById<TextInputEditText>(R.id.addCardNumber)?.text?.toString()!!.replace(" ", "")
        // The form is checked again when the tap is handled. If it fails, a toast asks for all
        // fields instead of sending a request.
        if (validate()) {
            // the card is named by the current timestamp
            val name = System.currentTimeMillis().toString()

            val cardNumber = requireView().findViewById<TextInputEditText>(R.id.addCardNumber)?.text?.toString()!!
            val cardCVV = requireView().findViewById<TextInputEditText>(R.id.addCardCvv)?.text?.toString()!!
            val cardDateTmp = requireView().findViewById<TextInputEditText>(R.id.addCardDate)?.text?.toString()!!
            // The expiry date is split at the slash and the year is given the century, e.g.
            // "08/27" gives year "2027" and month "08", with the leading zero kept.
            val cardDateY = "20" + cardDateTmp.substringAfter("/")
            val cardDateM = cardDateTmp.substringBefore("/")
            val cardDescription: String? = null
            createTokenCard(
                cardNumber.replace(" ", ""),
                cardDateY,
                cardDateM,
                cardCVV,
                name,
                cardDescription
            )
        } else {
            requireContext().showToast(
                getString(R.string.add_token_card_fragment_enter_all_fields)
            )
        }
    }

    private fun createTokenCard(
        number: String,
        expireYear: String,
        expireMonth: String,
        cvv: String,
        name: String,
        description: String?
    ) {
        // Each call observes a new result stream, tied to viewLifecycleOwner, so updates stop
        // arriving once the view is destroyed.
        walletViewModel.addTokenCard(number, expireYear, expireMonth, cvv, name, description)
            .observe(viewLifecycleOwner) { result ->
                when (result) {
                    is Result.Loading -> {
                        Log.d(TAG, "createTokenCard Loading")
                        showLoading(true)
                    }
                    is Result.Success -> {
                        Log.d(TAG, "createTokenCard Success")
                        showLoading(false)
                        // An error code of 0 in a successful response means the card was accepted.
                        // The returned 3-D Secure URL is passed to the next screen under the key
                        // "CREATE_CARD_URL_3DS".
                        if (result.data.error.code == 0) {
                            val bundle = bundleOf("CREATE_CARD_URL_3DS" to result.data.url3ds)
                            findNavController().navigate(R.id.action_addTokenCardFragment_to_wallet3dsFragment, bundle)
                        } else {
                            Log.d(TAG, "ERROR " + result.data.error.message)
                            context?.let {
                                // A non-zero code is turned into readable text by getErrorName and
                                // shown in a dialog. This happens only while the fragment still
                                // has a context.
                                it.showDialog(
                                    getString(R.string.dialog_title_error),
                                    result.data.error.code.getErrorName(requireContext())
                                )
                            }
                        }
                    }
                    is Result.Retry -> {
                        Log.d(TAG, "createTokenCard Retry ")
                        // Retry sends the same request again with the same arguments, which gives
                        // a new result stream and a new observer. The loading overlay is left as
                        // it was.
                        createTokenCard(
                            number,
                            expireYear,
                            expireMonth,
                            cvv,
                            name,
                            description
                        )
                    }
                    is Result.Exception -> {
                        Log.d(TAG, "createTokenCard Exception ${result.exception.message}")
                        showLoading(false)
                        context?.let {
                            it.showDialog(
                                getString(R.string.dialog_title_error),
                                result.exception.getErrorReadable(requireContext())
                            )
                        }
                    }
                    is Result.Kick -> {
                        Log.d(TAG, "createTokenCard Kick")
                        // Kick ends the session instead of showing an error.
                        logout()
                    }
                }
            }
    }

    private fun openScan() {
        val scanIntent = Intent(requireContext(), CardIOActivity::class.java)
        // These options make the scanner return right after it recognises a card, without its
        // manual-entry and confirmation screens.
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        // The guide colour is read from the activity's resources without a theme.
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, requireActivity().resources.getColor(R.color.colorAppAccentFaded))
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, false)
        cardScannerLauncher?.launch(scanIntent)
    }

    private fun validate(): Boolean {
        val cardNumber = view?.findViewById<TextInputEditText>(R.id.addCardNumber)?.text?.toString()
        val cardCVV = view?.findViewById<TextInputEditText>(R.id.addCardCvv)?.text?.toString()
        val cardDate = view?.findViewById<TextInputEditText>(R.id.addCardDate)?.text?.toString()

        val cardNumberLayoutError = view?.findViewById<TextInputLayout>(R.id.addCardNumberLayout)!!.error

        // The number passes only if its layout shows no error and it has exactly 16 digits once
        // spaces are removed, e.g. "4111 1111 1111 1111" gives 16 digits and passes.
        val cardNumberRes = (cardNumberLayoutError != null && cardNumberLayoutError.isNotEmpty()).not() && (!cardNumber.isNullOrBlank() && cardNumber.replace(" ", "").length == 16)
        // The CVV result includes the number result, so the final check of date and CVV together
        // covers all three fields.
        val cardCVVRes = if (!cardCVV.isNullOrBlank() && cardCVV.length == 3) cardNumberRes else false
        // "MM/yy" parses to the first day of that month and is compared with the first day of the
        // current month, so a card is valid through its expiry month. A blank field falls back to
        // "01/01", which is in the past and gives false. The parser is strict, so a month such as
        // "13" fails instead of rolling into the next year.
        val cardDateRes = try {
            val format = SimpleDateFormat("MM/yy", Locale.ENGLISH).apply { isLenient = false }
            !(format.parse(
                if (cardDate.isNullOrBlank()) "01/01" else cardDate
            ) ?: Date()).before(format.parse(format.format(Date())))
        } catch (e: ParseException) {
            // an incomplete expiry date is not valid yet
            false
        }

        // The result is true only when all three fields pass; the date is checked against the
        // current month at the moment of the call.
        return cardDateRes && cardCVVRes
    }

    private fun setEnableButton(isEnable: Boolean) {
        val button = view?.findViewById<MaterialButton>(R.id.addCardButton)
        if (isEnable) {
            // The button is changed only when its state actually changes. Its tint switches
            // between colorButton when enabled and colorMaskColor when disabled.
            if (!button?.isEnabled!!) {
                button.isEnabled = true
                button.background.setTint(ContextCompat.getColor(requireContext(), R.color.colorButton))
            }
        } else {
            if (button?.isEnabled!!) {
                button.isEnabled = false
                button.background.setTint(ContextCompat.getColor(requireContext(), R.color.colorMaskColor))
            }
        }
    }

    private fun logout() {
        // MainActivity.isFirstLocalStart is set before the view model logout and the global logout
        // navigation.
        MainActivity.isFirstLocalStart = true
        walletViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone() is passed true when not loading, so the overlay shows on Loading and is turned
        // off again on Success or Exception.
        view?.findViewById<View>(R.id.loadingContainer)!!.gone(!isLoading)
    }
}
