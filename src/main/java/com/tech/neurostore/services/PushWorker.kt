/*
 * Handles one incoming push in the background. The worker rebuilds a PushFridge from the string
 * map queued by PushService and saves it through the repository. It then posts a system
 * notification, but only when no process of this app is in the foreground. Because saving comes
 * first, the message is stored whether or not a notification appears, and an exception at any step
 * makes the whole run Result.failure.
 */
package com.tech.neurostore.services

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.Repository
import com.tech.neurostore.data.model.PushFridge
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PushWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    private val repository: Repository by inject()
    override fun doWork(): Result {
        Log.d("PUSH","PushWorker doWork")
        return try {
            val pushFridge = savePushMessage(inputData)
            if (!isAppOnForeground(applicationContext)) {
                sendNotification(applicationContext, pushFridge)
            }

            Result.success()
        } catch (exception: Exception) {
            Result.failure()
        }
    }

    private fun savePushMessage(data: Data):PushFridge{
        // Each field is read as a nullable string. String?.toBoolean() returns true only for
        // "true" in any letter case, so an absent or other value for important gives false.
        val pushFridge = PushFridge(
            data.getString(PushService.PUSH_KEY_ACTION),
            data.getString(PushService.PUSH_KEY_IMPORTANT).toBoolean(),
            data.getString(PushService.PUSH_KEY_TITLE),
            data.getString(PushService.PUSH_KEY_MESSAGE),
            data.getString(PushService.PUSH_KEY_ADDITIONAL),
            data.getString(PushService.PUSH_KEY_IMAGE)
        )
        repository.savePushMessage(pushFridge)
        Log.d("PUSH","PushFridge $pushFridge")
        return pushFridge
    }

    private fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as being in the background, so the notification is still
        // posted.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            // Both checks must match the same entry: for example, if the package's process reports
            // IMPORTANCE_CACHED, the loop ends with false and a notification is shown.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    private fun sendNotification(context: Context, pushFridge: PushFridge) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(NOTIFICATION_CLICK, true)
        // Request code 0 and the same target are used every time, so each notification resolves to
        // one shared PendingIntent, and FLAG_ONE_SHOT lets it fire once.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.vec_icon_push)
                .setContentTitle(pushFridge.title)
                .setContentText(pushFridge.message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O onward. Creating a channel with an existing id does
        // not add a duplicate, so this can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(DEFAULT_CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed NOTIFICATION_ID means each new push replaces the previous notification instead
        // of adding another.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }


    companion object {
        const val NOTIFICATION_ID = 101
        const val NOTIFICATION_CLICK = "click"
        const val DEFAULT_CHANNEL_ID = "channelID"
    }
}
