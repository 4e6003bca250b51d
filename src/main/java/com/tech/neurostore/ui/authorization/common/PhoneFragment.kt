/*
 * Runs the phone-number step of sign-in. Gaining focus on the phone field restyles the screen and
 * reveals the Next button. Tapping Next checks the length, normalises the number and passes it to
 * AuthViewModel.checkPhoneNumber. The returned LiveData then toggles the loading container and
 * either shows an error dialog or navigates onward with the number under "PHONE_NUMBER".
 */
package com.tech.neurostore.ui.authorization.common

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.authorization.viewmodel.AuthViewModel
import com.tech.neurostore.utils.convertDpToPx
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showDialog
import kotlinx.android.synthetic.main.fragment_phone.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.roundToInt

@Suppress("PLUGIN_IS_NOT_ENABLED")
class PhoneFragment : Fragment(R.layout.fragment_phone) {
    /**
     * Log tag used for every checkPhoneNumber state message below.
     */
    private val TAG = PhoneFragment::class.simpleName

    private val authViewModel: AuthViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so the listeners are reattached to the fresh synthetic
        // views each time.
        initRes()
        clicks()
    }


    private fun clicks() {
        loginNext.setOnClickListener {
            context?.hideKeyboard()
            // A rawText shorter than 9 characters stops here with an error dialog, so no request
            // reaches the view model.
            if (loginPhone.rawText.length < 9) {
                context?.let {
                    val dialogTitle = getString(R.string.dialog_title_error)
                    val dialogText = getString(R.string.dialog_error_incorrect_phone)
                    it.showDialog(dialogTitle, dialogText)
                }
                return@setOnClickListener
            }

            // The formatted text is sent, not rawText: "+12 345" becomes "12345" once the leading
            // plus and all spaces are removed.
            val phone = loginPhone
                .text
                .toString()
                .removePrefix("+")
                .replace(" ", "")

            checkPhoneNumber(phone)
        }

        // Only gaining focus calls changeDesign, so losing focus never restores the original look.
        loginPhone.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) changeDesign()
        }
    }

    private fun checkPhoneNumber(phone: String) {
        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        authViewModel.checkPhoneNumber(phone).observe(viewLifecycleOwner) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG, "checkPhoneNumber Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "checkPhoneNumber Success")
                    showLoading(false)
                    // A null body throws from inside the observer instead of reaching the error
                    // dialog branch.
                    val response =
                        it.data.body() ?: throw IllegalStateException("checkPhoneNumber ERROR")

                    // An error code of 0 means success. The branches are tried in order: a new
                    // user goes to code confirmation, an existing user with a PIN goes to the auth
                    // screen, and an existing user with isSend set goes to code confirmation. Any
                    // other case stays on this screen with loading already hidden.
                    if (response.error.code == 0) {
                        if (response.isNew) {
                            Log.d(TAG, "checkPhoneNumber NEW USER")
                            findNavController().navigate(
                                R.id.action_phoneFragment_to_confirmCodeFragment,
                                bundleOf("PHONE_NUMBER" to phone)
                            )
                        } else if (!response.isNew && response.isHavePinCode) {
                            Log.d(TAG, "checkPhoneNumber OLD USER WITH PIN")
                            findNavController().navigate(
                                R.id.action_phoneFragment_to_authFragment,
                                bundleOf("PHONE_NUMBER" to phone)
                            )
                        } else if (!response.isNew && response.isSend) {
                            findNavController().navigate(
                                R.id.action_phoneFragment_to_confirmCodeFragment,
                                bundleOf("PHONE_NUMBER" to phone)
                            )
                        }
                    } else {
                        // A non-zero code is turned into readable text by getErrorName and shown
                        // in a dialog.
                        Log.d(TAG, "ERROR ${response.error.message}")
                        context?.let { ctx ->
                            val dialogErrorName = getString(R.string.dialog_title_error)
                            ctx.showDialog(
                                dialogErrorName,
                                response.error.code.getErrorName(requireContext())
                            )
                        }
                    }
                }
                is Result.Exception -> {
                    // Failures from the request arrive here and are shown through
                    // getErrorReadable.
                    Log.d(TAG, "checkPhoneNumber Exception ${it.exception.message}")
                    showLoading(false)
                    context?.let { ctx ->
                        val dialogErrorName = getString(R.string.dialog_title_error)
                        ctx.showDialog(
                            dialogTitle = dialogErrorName,
                            message = it.exception.getErrorReadable(requireContext())
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Restyles the screen for typing. It swaps in the blue logo and sizes it to 100dp converted to
     * pixels. It shows Next, turns the text and underline tint black and makes the background
     * white. It runs again on each focus gain.
     */
    private fun changeDesign() {
        loginAppLogo.setImageResource(R.drawable.vec_app_logo_blue)
        loginAppLogo.layoutParams.height = convertDpToPx(requireActivity(), 100f).roundToInt()
        loginAppLogo.layoutParams.width = convertDpToPx(requireActivity(), 100f).roundToInt()
        // The layout params are changed in place, so requestLayout is needed before the new size
        // is applied.
        loginAppLogo.requestLayout()

        loginNext.visibility = View.VISIBLE

        loginPhonePlaceholder.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack))
        loginPhone.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack))
        loginPhone.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorBlack))

        rootConstraintLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
    }

    private fun showLoading(isLoading: Boolean) {
        // Passes the inverse of isLoading to the gone helper, so true reveals the loading
        // container.
        loadingContainer.gone(!isLoading)
    }


    private fun initRes() {

    }

}
