/*
 * Receives Firebase Cloud Messaging callbacks and hands each one to WorkManager rather than
 * handling it inside the callback. A new registration token is put under PUSH_TOKEN and queued for
 * PushTokenUpdateWorker. For an incoming message, every entry of its data map is copied into the
 * work input and queued for PushWorker. PushWorker reads those entries back by the key constants
 * declared here, so the sender's data keys must use the same names.
 */
package com.tech.neurostore.services

import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import androidx.work.Data

class PushService : FirebaseMessagingService() {
    companion object {
        const val PUSH_INTENT_FILTER = "PUSH_EVENT"
        const val PUSH_TOKEN = "PUSH_TOKEN"
        const val PUSH_KEY_TITLE = "title"
        const val PUSH_KEY_MESSAGE = "message"
        const val PUSH_KEY_IMAGE = "image"
        const val PUSH_KEY_IMPORTANT = "important"
        const val PUSH_KEY_ADDITIONAL = "additional"
        const val PUSH_KEY_ACTION = "action"
        const val ACTION_SHOW_FRIDGE = "show_fridge"
        const val ACTION_SHOW_INFO = "show_info"
    }

    private val TAG = PushService::class.simpleName

    override fun onNewToken(newToken:String) {
        super.onNewToken(newToken)
        Log.d("PUSH", "PushService onNewToken")
        startPushTokenUpdateWorker(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("PUSH", "PushService")
        Log.d("PUSH", "body ${remoteMessage.notification?.body}")
        Log.d("PUSH", "title ${remoteMessage.notification?.title}")

        startPushWorker(remoteMessage)
    }

    private fun startPushWorker(remoteMessage:RemoteMessage){
        val data = Data.Builder()
        // Only the data payload is forwarded. The notification title and body logged above reach
        // PushWorker only if they also appear in the data map under the expected keys.
        remoteMessage.data.forEach {
            data.putString(it.key,it.value)
        }
        val pushEventWorker = OneTimeWorkRequest.Builder(PushWorker::class.java)
            .setInputData(data.build())
            .build()

        // Each message gets its own one-time request with no unique name, so two messages that
        // arrive close together run as two separate workers.
        WorkManager.getInstance(this).beginWith(pushEventWorker).enqueue()
    }

    private fun startPushTokenUpdateWorker(newToken:String){
        val data = Data.Builder()
        data.putString(PUSH_TOKEN,newToken)
        val pushTokenUpdateWorker = OneTimeWorkRequest.Builder(PushTokenUpdateWorker::class.java)
                .setInputData(data.build())
                .build()

        WorkManager.getInstance(this).beginWith(pushTokenUpdateWorker).enqueue()
    }

}
