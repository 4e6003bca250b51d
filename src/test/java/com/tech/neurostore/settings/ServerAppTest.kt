/*
 * Base for tests that talk to the mock server by path. Before each test it installs a fresh
 * WorkManager delegate and a dispatcher that records every request in seen. The dispatcher answers
 * with the next body queued for that path; otherwise /api/info gets a critical_version body and
 * every other path gets OK. answer queues bodies, sent, bodies and body read what was recorded,
 * and launch, main and settings bring MainActivity up at the given screen.
 */
package com.tech.neurostore.settings

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.tech.neurostore.AppTest
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The mock server answers by path (main sends several calls at once); each test starts as a new
 * process would (MainActivity's flags, a WorkManager of this application with default executors).
 */
abstract class ServerAppTest : AppTest() {
    /**
     * Synchronized because the server thread adds to it while tests read it; sent takes the list's
     * lock while filtering, as iterating a synchronized list requires.
     */
    val seen: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    /**
     * One queue per path. Each call takes the next body, and once the queue is empty the defaults
     * apply.
     */
    private val answers = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()

    @Before
    fun serveByPath() {
        val config = Configuration.Builder().build()
        // Set before the test runs, so WorkManager.getInstance returns this instance for the whole
        // test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor)))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen.add(request)
                val path = request.requestUrl!!.encodedPath
                // poll removes the body, so each queued answer serves one request, and a path
                // given two bodies answers its first two calls differently.
                return MockResponse().setBody(answers[path]?.poll()
                    ?: if (path == "/api/info") """{"critical_version":"1.0.0"}""" else OK)
            }
        }
    }

    fun answer(path: String, vararg bodies: String) {
        answers.getOrPut(path) { ConcurrentLinkedQueue() }.addAll(bodies)
    }

    fun sent(path: String): List<RecordedRequest> = synchronized(seen) { seen.filter { it.requestUrl!!.encodedPath == path } }

    /**
     * clone reads a copy of the buffer, so the same body can be read again on later calls.
     */
    fun bodies(path: String) = sent(path).map { it.body.clone().readUtf8() }

    /** The JSON body of the last call to path, once it has come. */
    fun body(path: String): JSONObject {
        await { sent(path).isNotEmpty() }
        // last() picks the latest call, so after paging or reloads it reflects the newest request.
        return JSONObject(bodies(path).last())
    }

    lateinit var controller: ActivityController<MainActivity>

    /** A logged-in user with a favourite card (so main asks for no card list) opens the app. */
    fun launch(intent: Intent? = null) {
        loggedIn()
        prefs("FavoriteTokenCard" to """{"uuid":"c1","status":1,"name":"Visa","description":"","pan":"4111"}""")
        // setup drives the activity through create, start and resume in one step. The controller
        // is kept so tests can pause, resume or see a recreated activity.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    fun main() {
        launch()
        await { destination == R.id.mainFragment }
    }

    fun settings() {
        main()
        click(R.id.navigationSettingsButton)
        await { destination == R.id.settingsFragment }
    }

    fun tap(view: View) {
        // performClick returns false when no click listener ran, but a CompoundButton still
        // toggles, so a switch or checkbox counts as tapped either way.
        assertTrue(view.performClick() || view is CompoundButton)
        idle()
    }

    /**
     * Returns the raw stored value, so a missing key gives null and numbers keep their stored
     * type, such as 123L for TokenExpiresTime.
     */
    fun pref(key: String): Any? = context.getSharedPreferences("AppPreferences", 0).all[key]

    companion object {
        /**
         * Fallback body with empty lists, a single page and zero totals, so one answer parses for
         * many endpoints.
         */
        const val OK = """{"error":{"code":0,"message":""},"fridge_list":[],"info":[],"data":[],
            "currentPage":1,"lastPage":1,"transactions_list":[],"bonus":{"amount":0},"total":0,"cards":[]}"""
    }
}
