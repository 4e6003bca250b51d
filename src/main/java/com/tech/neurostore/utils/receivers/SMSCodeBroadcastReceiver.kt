package com.tech.neurostore.utils.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives SmsRetriever's SMS_RETRIEVED broadcast and hands the numeric code of the message, or
 * the retriever's timeout, to the listener. A message without a 4 to 6 digit code is ignored.
 */
class SMSCodeBroadcastReceiver : BroadcastReceiver() {

    interface SMSCodeListener {
        fun onCodeReceived(code: String)
        fun onTimeout()
    }

    private var listener: SMSCodeListener? = null

    fun initSMSCodeListener(listener: SMSCodeListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        @Suppress("DEPRECATION")
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                val code = Regex("\\b\\d{4,6}\\b").find(message)?.value ?: return
                listener?.onCodeReceived(code)
            }
            CommonStatusCodes.TIMEOUT -> listener?.onTimeout()
        }
    }
}
