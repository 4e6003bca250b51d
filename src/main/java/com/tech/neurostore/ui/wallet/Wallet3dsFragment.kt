/*
 * Runs a card 3-D Secure page in a WebView and turns the JSON result that the page ends on into a
 * full-screen success or error dialog. After each page load, injected script prints the page HTML
 * to the console. The console callback parses any message mentioning "code", stores the outcome in
 * currentStatus and shows the matching dialog. Closing either dialog pops the navigation stack
 * back to the card wallet screen or, failing that, to the main screen, and the success path also
 * notifies the shared WalletViewModel.
 */
package com.tech.neurostore.ui.wallet

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.tech.neurostore.R
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.Utils

import org.json.JSONObject
import org.jsoup.Jsoup

class Wallet3dsFragment : Fragment(R.layout.fragment_wallet3ds) {
    private val TAG = Wallet3dsFragment::class.simpleName

    /**
     * Scoped to the activity, so the card-added call reaches the same WalletViewModel instance
     * that other screens of this activity use.
     */
    private val walletViewModel: WalletViewModel by activityViewModels()

    /**
     * Null until a result message is parsed; written by the console callback and read by
     * displayResult.
     */
    private var currentStatus: Response3ds? = null

    /**
     * Success stands for error code 0; Error covers any other code and a result without a code.
     */
    private sealed class Response3ds {
        object Success : Response3ds()
        data class Error(val message: String?) : Response3ds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRes()
        clicks()
    }


    private fun clicks() {
        // Returns to the token card wallet destination, keeping it on the stack; unlike
        // backToUserFlow there is no fallback to the main screen.
        requireView().findViewById<Toolbar>(R.id.wallet3dsToolbar).setNavigationOnClickListener {
            findNavController().popBackStack(R.id.tokenCardWalletFragment, false)
        }
    }

    private fun initRes() {
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.settings.saveFormData = false
        // JavaScript is needed because onPageFinished injects the console.log script that carries
        // the page HTML back to the app.
        webView.settings.javaScriptEnabled = true
        webView.settings.setBuiltInZoomControls(true)
        webView.settings.displayZoomControls = false
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only messages whose text contains "code" are treated as a result; other page
                // dumps are logged and ignored.
                if (consoleMessage!!.message().contains("code")) {
                    Log.d(TAG, "contains code")
                    Log.d(TAG, "it.message ${consoleMessage.message()}")
                    val doc = Jsoup.parse(consoleMessage.message())

                    // The JSON body is read from the inner HTML of the pre elements; with no pre
                    // element the string is empty, JSONObject throws and the catch below leaves
                    // the page as it is.
                    val responseJson = doc.select("pre").html()

                    Log.d(TAG, "tagBody $responseJson")

                    try {
                        val response = JSONObject(responseJson)
                        Log.d(TAG, "response.toString $response")
                        // The WebView is hidden only after the text parsed as JSON, so a malformed
                        // payload leaves the page visible.
                        requireView().findViewById<View>(R.id.webView).gone(true)
                        // A missing error object becomes an empty one, so isNull("code") is true
                        // and the generic retry error is chosen. Example: {"error":{"code":0}}
                        // gives Success, {"error":{"code":7,"message":"Declined"}} gives
                        // Error("Declined"), and {"error":{"code":7}} gives Error with the
                        // localized retry text.
                        val error = response.optJSONObject("error") ?: JSONObject()
                        Log.d(TAG, "error.toString $error")
                        if (!error.isNull("code")) {
                            currentStatus = if (error.getInt("code") == 0) {
                                Log.d(TAG, " code == 0")
                                Log.d(TAG, "Response3ds.Success")
                                Response3ds.Success
                            } else {
                                if (!error.isNull("message")) {
                                    Log.d(TAG, "error code != 0")
                                    Log.d(TAG, "Response3ds.Error")
                                    Response3ds.Error(error.getString("message"))
                                } else {
                                    Log.d(TAG, "code != 0, message null")
                                    Response3ds.Error(getString(R.string.wallet_3ds_fragment_unsuccess_try_again_))
                                }
                            }
                        } else {
                            // A result without an error code still ends the hidden page with a dialog.
                            currentStatus = Response3ds.Error(getString(R.string.wallet_3ds_fragment_unsuccess_try_again_))
                        }
                        if (currentStatus != null) {
                            displayResult()
                        }
                    } catch (t: Throwable) {
                        // Any exception in the block, such as a code that getInt cannot read as an
                        // int, is only logged; no dialog is shown and currentStatus keeps its
                        // previous value.
                        Log.e(TAG, "Could not parse malformed JSON: \"$responseJson\"")
                    }
                } else {
                    Log.d(TAG, "doesnt contains code")
                }
                // Returns the base class result, so WebView's default handling of the console
                // message still applies.
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each navigation inside the WebView, such as a redirect to the next 3-D Secure
                // step, shows the loading container again.
                showLoading(true)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Работа с HTML
                view?.loadUrl("javascript:console.log('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>')")
                showLoading(false)
            }

            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                // The dialog offers a single action, which cancels the SSL handler; when no
                // context is attached, no dialog is shown.
                context?.let {
                    it.showDialog(
                        getString(R.string.dialog_title_alert),
                        getString(R.string.notification_error_ssl_cert_invalid),
                        listOf(
                            Utils.DialogAction(
                                Utils.DialogActionType.NEGATIVE,
                                getString(R.string.notification_error_ssl_cert_invalid_cancel),
                                action = {
                                    handler?.cancel()
                                },
                            ),
                        )
                    )
                }
            }
        }
        val createCardUrl = arguments?.getString("CREATE_CARD_URL_3DS", "")
        // Loading starts after both clients are set, so the callbacks for the first page reach
        // them.
        webView.loadUrl(createCardUrl.toString())
    }

    private fun displayResult() {
        // Success and Error each open their dialog; a null status shows nothing. requireContext
        // throws if the fragment is no longer attached.
        when (currentStatus) {
            Response3ds.Success -> showSuccessDialog(requireContext())
            is Response3ds.Error -> showErrorDialog(requireContext())
            else -> Unit
        }
    }

    private fun showSuccessDialog(context: Context): Dialog {
        // A full-screen theme without a title, plus a transparent window background, leaves only
        // the layout's own views drawn across the whole window.
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_success)

        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        val okButton: Button = dialog.findViewById(R.id.dialogSuccessButton)
        okButton.setOnClickListener {
            // The view model is notified before the dialog closes and the back stack is popped.
            walletViewModel.onAddedCard()
            dialog.dismiss()
            backToUserFlow()
        }
        dialog.show()
        return dialog
    }

    private fun showErrorDialog(context: Context): Dialog {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_error)

        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // The error layout's button is found by the same dialogSuccessButton id, so both layouts
        // must define that id for this lookup to return a Button.
        val okButton: Button = dialog.findViewById(R.id.dialogSuccessButton)
        okButton.setOnClickListener {
            dialog.dismiss()
            backToUserFlow()
        }
        dialog.show()
        return dialog
    }

    private fun backToUserFlow() {
        // popBackStack returns true only when it finds the destination, so the card settings route
        // is tried before the main screen; if neither is on the stack, nothing is popped and this
        // fragment stays.
        if (findNavController().popBackStack(R.id.tokenCardWalletFragment, false)) {
            Log.d(TAG, "Юзер добавлял карту через настройки")
        } else if (findNavController().popBackStack(R.id.mainFragment, false)) {
            Log.d(TAG, "Список карт был пуст и юзер добавил первую карту из Main (Из диалога)")
        }
    }

    private fun showLoading(isLoading: Boolean) {
        val container = requireView().findViewById<View>(R.id.loadingContainer)
        // Calls gone with the negated flag, so the container's visibility follows isLoading.
        container.gone(isLoading.not())
    }
}
