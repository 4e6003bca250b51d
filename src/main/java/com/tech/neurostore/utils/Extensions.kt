package com.tech.neurostore.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.tech.neurostore.R
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest

/**
 * true hides the view (GONE), false shows it (VISIBLE).
 */
fun View.gone(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Title, message and one button per action. Without actions it has a single OK button that only
 * closes it. The returned dialog is already showing.
 */
fun Context.showDialog(
    dialogTitle: String,
    message: String,
    actions: List<Utils.DialogAction> = listOf(
        Utils.DialogAction(Utils.DialogActionType.POSITIVE, getString(R.string.button_ok)) {}
    )
): AlertDialog =
    AlertDialog.Builder(this)
        .setTitle(dialogTitle)
        .setMessage(message)
        .apply {
            actions.forEach { action ->
                when (action.type) {
                    Utils.DialogActionType.POSITIVE ->
                        setPositiveButton(action.title) { _, _ -> action.action() }
                    Utils.DialogActionType.NEGATIVE ->
                        setNegativeButton(action.title) { _, _ -> action.action() }
                    Utils.DialogActionType.NEUTRAL ->
                        setNeutralButton(action.title) { _, _ -> action.action() }
                }
            }
        }
        .show()

/**
 * Hides the soft keyboard of the activity this context belongs to (a fragment's context is its
 * activity).
 */
fun Context.hideKeyboard() {
    val activity = this as? Activity ?: return
    val view = activity.currentFocus ?: activity.window.decorView
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Shows the soft keyboard for the field that has just requested focus, even before the view is
 * attached to the window.
 */
@Suppress("DEPRECATION")
fun Context.forceShowKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Text for a server error code (ResponseStatus.code).
 */
fun Int.getErrorName(context: Context): String =
    context.getString(
        when (this) {
            102, 103 -> R.string.error_token_expired
            813 -> R.string.error_fridge_unavailable
            907 -> R.string.pin_error_incorrect
            else -> R.string.dialog_error_undefined
        }
    )

/**
 * Text for a failed request: no connection, timeout, an HTTP error status or anything else.
 */
fun Exception.getErrorReadable(context: Context): String =
    when (this) {
        is UnknownHostException, is ConnectException -> context.getString(R.string.error_no_internet)
        is SocketTimeoutException -> context.getString(R.string.error_timeout)
        is HttpException -> context.getString(R.string.error_http, code())
        else -> context.getString(R.string.dialog_error_undefined)
    }

@Suppress("DEPRECATION")
fun Context.isInternetConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
 */
fun String.toMD5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
