/*
 * Exercises push and session-token handling with the real WorkManager that ServerAppTest installs.
 * receive hands a data message to the service and waits until all PushWorker-tagged work has
 * finished, and awaitWork does the same for any other worker. The tests then check the stored
 * preferences, the posted notification and the dialog main shows for a stored push. runRefresh
 * builds RefreshTokenWorker by hand from the enqueued unique work, so its result can be asserted
 * without waiting for the schedule.
 */
package com.tech.neurostore.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.firebase.messaging.RemoteMessage
import com.tech.neurostore.R
import com.tech.neurostore.services.PushService
import com.tech.neurostore.services.PushTokenUpdateWorker
import com.tech.neurostore.services.PushWorker
import com.tech.neurostore.services.RefreshTokenWorker
import com.tech.neurostore.settings.ServerAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PushTest : ServerAppTest() {

    /**
     * lazy, so the service is created on first use inside a test, after the test setup has run.
     */
    private val push by lazy { Robolectric.setupService(PushService::class.java) }
    /**
     * A getter, so each use fetches the current instance, which is the delegate set before the
     * test.
     */
    private val workManager get() = WorkManager.getInstance(context)

    /** A data message delivered as Firebase does, once WorkManager has run its work. */
    private fun receive(vararg data: Pair<String, String>) {
        // A RemoteMessage built from a Bundle carries these pairs as its data payload.
        push.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        awaitWork(PushWorker::class.java)
    }

    private fun awaitWork(worker: Class<*>) {
        // Polls in 50 ms steps for up to 20 s until all work tagged with the worker's class name
        // is finished. The do-while idles at least once, so work enqueued by the call just made
        // gets to start.
        val end = System.currentTimeMillis() + 20000
        do idle(50) while (System.currentTimeMillis() < end && workManager.getWorkInfosByTag(worker.name).get().any { !it.state.isFinished })
    }

    private fun startWith(intent: Intent?) {
        launch(intent)
        // Main shows a dialog for a stored push, so the wait requires both the destination and a
        // showing dialog.
        await { destination == R.id.mainFragment && ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun pushInBackgroundIsStoredNotifiedAndOpensMainOnIt() {
        // The app's process is reported at background importance; with that, the push is both
        // stored and posted as notification 101.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(context.packageName, 1, arrayOf()).apply { importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND }))
        receive("action" to "show_info", "title" to "T", "message" to "M")
        assertTrue((pref("PushMessage") as String).contains("\"title\":\"T\""))
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals("T", shadowOf(notification).contentTitle)

        // Launches with the notification's content intent, as a tap on the notification would.
        startWith(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("T", dialogText(R.id.titleTextView))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeImageView).performClick()
        idle()
        // Closing the dialog removes the stored push.
        assertNull(pref("PushMessage"))
    }

    @Test
    fun importantPushesShowTheirDialogOnMainByAction() {
        // The important flag is "True" here and "true" below, and both lead to a dialog on main.
        // This important push posts no notification.
        receive("action" to "show_fridge", "important" to "True", "title" to "F")
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101))
        startWith(null)
        assertEquals("F", dialogText(R.id.titleTextView))
        // The show_fridge dialog's button reads the skip text; the show_info dialog at the end
        // uses a different label.
        assertEquals(context.getString(R.string.dialog_push_skip), dialogText(R.id.buttonTextView))
        ShadowDialog.getLatestDialog().dismiss()

        receive("action" to "show_info", "important" to "true", "title" to "I")
        // Pausing and resuming makes main look again for a stored push without a new launch.
        controller.pause().resume()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("I", dialogText(R.id.titleTextView))
        assertTrue(dialogText(R.id.buttonTextView) != context.getString(R.string.dialog_push_skip))
    }

    @Test
    fun newTokenIsStoredAsNewAndMainSendsItOnce() {
        push.onNewToken("tok")
        awaitWork(PushTokenUpdateWorker::class.java)
        assertEquals(listOf("tok", true), listOf(pref("PushToken"), pref("IsPushTokenNew"))) // saved before the work ends
        main()
        // Main sends the new token and clears IsPushTokenNew.
        await { pref("IsPushTokenNew") == false }
        // Leaving main for settings and coming back enters main again, and the single() below
        // proves the token update is sent only once.
        click(R.id.navigationSettingsButton)
        click(R.id.navigationMainButton)
        await { destination == R.id.mainFragment }
        val sent = bodies("/api2/user/updateSettings").filter { "firebase_token" in it }
        assertTrue(sent.single().contains("\"value\":\"tok\""))
    }

    @Test
    fun emptyTokenIsSkipped() {
        // An empty token leaves PushToken unset.
        push.onNewToken("")
        awaitWork(PushTokenUpdateWorker::class.java)
        idle()
        assertNull(pref("PushToken"))
    }

    /** Builds the periodic work's worker as WorkManager does and runs it. */
    private fun runRefresh(): ListenableWorker.Result {
        // Starting a session enqueues the unique work named RefreshTokenWorker, and single() fails
        // if there is none or more than one.
        val info = workManager.getWorkInfosForUniqueWork("RefreshTokenWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        val wm = WorkManagerImpl.getInstance(context)
        val config = wm.configuration
        // The parameters mirror what WorkManager would pass: the work's id and tags, empty input,
        // run attempt 0, and the configuration's executors and factory.
        val params = WorkerParameters(info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), 0,
            config.executor, wm.workTaskExecutor, config.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // startWork returns a future, and get blocks until the worker's result is ready.
        return config.workerFactory.createWorkerWithDefaultFallback(context, RefreshTokenWorker::class.java.name, params)!!
            .startWork().get()
    }

    @Test
    fun sessionStartSchedulesTokenRefreshThatStoresTheNewToken() {
        main()
        answer("/api2/auth/refresh", """{"error":{"code":0,"message":""},"access_token":"new","expires_in":123}""")
        assertEquals(ListenableWorker.Result.success(), runRefresh())
        // The refresh call sends the logged-in token as Authorization. The answer's access_token
        // and expires_in are stored as they come.
        assertEquals("token", sent("/api2/auth/refresh").single().getHeader("Authorization"))
        assertEquals("new", pref("AuthToken"))
        assertEquals(123L, pref("TokenExpiresTime"))
    }

    @Test
    fun refreshWithoutTokenAsksNothingAndFailedRefreshKeepsToken() {
        main()
        // With an empty AuthToken the worker succeeds without calling the server.
        prefs("AuthToken" to "")
        assertEquals(ListenableWorker.Result.success(), runRefresh())
        assertTrue(sent("/api2/auth/refresh").isEmpty())

        prefs("AuthToken" to "token")
        // Two error answers are queued, one without token fields and one with empty ones. Each run
        // takes one, returns failure and leaves AuthToken unchanged.
        answer("/api2/auth/refresh", """{"error":{"code":103,"message":"expired"}}""",
            """{"error":{"code":103,"message":"expired"},"access_token":"","expires_in":0}""")
        repeat(2) {
            assertEquals(ListenableWorker.Result.failure(), runRefresh())
            assertEquals("token", pref("AuthToken"))
        }
    }

    @Test
    fun mainAsksServerSettingsOnceLoggedIn() {
        main()
        await { sent("/api2/user/getSettings").isNotEmpty() }
        // getSettings is sent once, with the token and an empty body.
        val request = sent("/api2/user/getSettings").single()
        assertEquals("token", request.getHeader("Authorization"))
        assertEquals(0L, request.bodySize)
    }
}
