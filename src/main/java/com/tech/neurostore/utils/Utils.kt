package com.tech.neurostore.utils

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.webkit.URLUtil
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import com.tech.neurostore.R

object Utils {

    /**
     * Kind of a scanned QR code. Only a fridge code starts a flow in MainActivity.
     */
    sealed class QrType {
        object Fridge : QrType()
        object Raw : QrType()
        object Link : QrType()
    }

    /**
     * A fridge code carries "fridge=<token>", so it is told apart from any other link. The whole
     * content is handed on; the caller cuts the token out of it.
     */
    fun parseQrData(data: String): Pair<QrType, String> = when {
        data.contains("fridge=") -> Pair(QrType.Fridge, data)
        URLUtil.isNetworkUrl(data) -> Pair(QrType.Link, data)
        else -> Pair(QrType.Raw, data)
    }

    /**
     * Compares dot-separated versions part by part as numbers, so "1.10" is above "1.9". A missing
     * or non-numeric part counts as 0. Negative when v1 is below v2, 0 when equal, else positive.
     */
    fun versionCompare(v1: String, v2: String): Int {
        val parts1 = v1.split(".")
        val parts2 = v2.split(".")
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val part1 = parts1.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val part2 = parts2.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (part1 != part2) return part1.compareTo(part2)
        }
        return 0
    }

    enum class FridgeStatus { SALE, ACTIVE, NOT_ACTIVE }

    enum class DialogActionType { POSITIVE, NEGATIVE, NEUTRAL }

    /**
     * One button of Context.showDialog; the dialog closes after action runs.
     */
    data class DialogAction(val type: DialogActionType, val title: String, val action: () -> Unit)

    /**
     * Status of a purchase (HistoryEntry.status) or of one of its payments (Transactions.status).
     * Any other number is UNKNOWN.
     */
    enum class TransactionStatus(val value: Int) {
        PROCESSING(0), SUCCESS(1), FAILURE(2), UNKNOWN(-1);

        companion object {
            fun fromInt(value: Int): TransactionStatus =
                values().firstOrNull { it.value == value } ?: UNKNOWN

            /**
             * Lower-case name; the callers capitalize it where it starts a line.
             */
            fun getStatusName(status: TransactionStatus, context: Context): String =
                context.getString(
                    when (status) {
                        PROCESSING -> R.string.transaction_status_processing
                        SUCCESS -> R.string.transaction_status_success
                        FAILURE -> R.string.transaction_status_failure
                        UNKNOWN -> R.string.transaction_status_unknown
                    }
                )
        }
    }

    /**
     * Date part of a "date time" string, with "-" shown as "." like the payment screen does, e.g.
     * "15-09-2021 12:30" gives "15.09.2021". Entries of one day give the same header.
     */
    fun getDate(dateTime: String): String =
        dateTime.trim().substringBefore(" ").substringBefore("T").replace("-", ".")

    /**
     * True when a Class 2 (weak) biometric is enrolled, the class the login prompt asks for.
     */
    fun isPhoneHasBio(context: Context): Boolean =
        BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Runs block with the values only when none of them is null.
     */
    fun whenAllNotNull(vararg options: Any?, block: (List<Any>) -> Unit) {
        if (options.all { it != null }) block(options.filterNotNull())
    }

    /**
     * Paints the current text with a horizontal gradient from the accent colour to the text colour.
     * The gradient spans the text's own width, so it also works before the view is laid out.
     */
    fun makeGradientText(textView: TextView) {
        val width = textView.paint.measureText(textView.text.toString())
        textView.paint.shader = LinearGradient(
            0f, 0f, width, 0f,
            ContextCompat.getColor(textView.context, R.color.colorAppAccent),
            ContextCompat.getColor(textView.context, R.color.colorTextBlack),
            Shader.TileMode.CLAMP
        )
        textView.invalidate()
    }

    /**
     * Luhn check of a card number given as digits only.
     */
    fun validateCreditCardNumber(number: String): Boolean {
        if (number.isEmpty() || !number.all { it.isDigit() }) return false
        var sum = 0
        number.reversed().forEachIndexed { index, char ->
            var digit = char - '0'
            // Every second digit from the right is doubled; a two-digit result adds its digits.
            if (index % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }
}
