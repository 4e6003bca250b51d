package com.tech.neurostore

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The mock server answers each path with the JSON set for it, or else with [ok]. */
abstract class ByPathAppTest : AppTest() {
    abstract val ok: String
    val answers = mutableMapOf<String, String>()
    private val seen = mutableListOf<RecordedRequest>()

    fun answerByPath() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(answers[request.path] ?: ok)
        }
    }

    fun arrive(id: Int) {
        await { destination == id }
        idle()
    }

    /** The body of the n-th request the app sent to the path, once it has come. */
    fun sent(path: String, n: Int = 1): JSONObject {
        val hits = { seen.filter { it.path == path } }
        await { generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.forEach { seen += it }; hits().size >= n }
        return JSONObject(hits()[n - 1].body.clone().readUtf8())
    }

    fun sentPaths(): List<String?> {
        idle()
        generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.forEach { seen += it }
        return seen.map { it.path }
    }
}
