package com.tech.neurostore

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Starts the app as Android would, against a mock server at the addresses the settings name. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    lateinit var activity: MainActivity

    /** What the app threw on the main thread outside a call of the test's own, as from a coroutine or an observer. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startServer() {
        // As a fresh process, with location and camera allowed when Android asked.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        MainActivity.isFirstLocalStart = true
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        server.start()
        for (key in listOf("neurostore.api.url", "neurostore.cards.url", "neurostore.sink.url"))
            System.setProperty(key, server.url("/").toString())
    }

    @After
    fun noCrash() {
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @After
    fun stopAll() {
        stopKoin()
        server.shutdown()
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prefs(vararg values: Pair<String, Any>) {
        val editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    /** A returning user with a valid session. */
    fun loggedIn() = prefs("IsFirstStart" to false, "IsLoggedIn" to true, "LoginPhone" to "380501234567",
        "AuthToken" to "token", "TokenExpiresTime" to System.currentTimeMillis() / 1000 + 7 * 86400)

    fun json(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    fun start(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Lets the main looper (its clock keeping pace) and the background calls run for a while. */
    fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits until the check holds, running the main looper meanwhile. */
    fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) idle(20)
        assertTrue(check())
    }

    val destination: Int get() = activity.findNavController(R.id.fragmentContainer).currentDestination!!.id

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        assertTrue(view<View>(id).performClick())
        idle()
    }

    /** Every text shown on the screen. */
    fun texts(root: View = activity.window.decorView): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
