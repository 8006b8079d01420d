package com.obmenia.http

import com.obmenia.utils.AppContext
import com.obmenia.utils.PreferenceUtil
import com.obrovan.AppTest
import com.obrovan.utils.ResponseListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendServer
import java.io.File

/** Backend stand-ins on loopback, each with its data file and folder in a temporary folder; stopped after the test. */
class Backend : ExternalResource() {
    /**
     * Used as a plain object: this rule's before and after create and delete it, instead of it
     * being a rule of its own.
     */
    private val tmp = TemporaryFolder()
    /**
     * Every server started during the test, so that after can stop each one.
     */
    private val servers = mutableListOf<BackendServer>()

    override fun before() = tmp.create()

    override fun after() {
        // A stop that throws is swallowed, so the remaining servers are still stopped and the
        // folder is still deleted.
        servers.forEach { runCatching { it.stop() } }
        tmp.delete()
    }

    /**
     * The default port 0 is handed to BackendServer.start, and the port actually used is read back
     * from the server.
     */
    fun start(
        config: Map<String, String> = emptyMap(),
        files: Map<String, ByteArray> = emptyMap(),
        port: Int = 0
    ): BackendServer {
        // Each server gets its own folder, so servers within one test share no data or files.
        val dir = tmp.newFolder()
        val folder = File(dir, "files").apply { mkdirs() }
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        // The data file holds only a config object, for example {"config":{"flag":"TRUE"}}.
        val data = File(dir, "data.json").apply { writeText(JSONObject().put("config", JSONObject(config)).toString()) }
        return BackendServer.start(port, data, folder).also { servers += it }
    }

    companion object {
        fun url(server: BackendServer) = "http://127.0.0.1:${server.port}"

        /** Points HttpTask at the stand-in by the setting the debug screen writes. */
        fun pointApp(server: BackendServer) {
            PreferenceUtil.open(AppContext.getAppContext()).putString("server_url", url(server))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class HttpTaskTest {

    @get:Rule
    val backend = Backend()

    @Test
    fun errorsReachTheListener() {
        val server = backend.start()
        val base = Backend.url(server)
        // A V1 answer whose code is not 200: that code and message.
        assertEquals(
            "404" to "plan not found: none",
            call(HttpTask("$base/api/iap/v1/get_plans_and_status/none", String::class.java))
        )
        // An HTTP error status.
        assertEquals("HTTP_ERROR" to "404", call(HttpTask("$base/no_such_file", String::class.java).method))
        // Once stopped, nothing listens on that port, so the next request cannot connect.
        server.stop()
        // Nobody listening.
        assertEquals("NETWORK_ERROR", call(HttpTask("$base/api/config/all", String::class.java).method).first)
    }

    /** (error code, message) from the listener, or ("ok", body). */
    private fun call(task: HttpTask<String>): Pair<String, String> {
        // Stays null until a callback runs; waitFor polls for it.
        var result: Pair<String, String>? = null
        task.responseListener = object : ResponseListener<String> {
            override fun onResponse(response: String) {
                result = "ok" to response
            }

            override fun onError(code: String, msg: String, error: Throwable?) {
                result = code to msg
            }
        }
        // waitFor idles the main looper between checks, so a callback posted to it is delivered as
        // well.
        task.execute()
        AppTest.waitFor { result != null }
        // waitFor throws after its ten-second default, so reaching this line means result was set.
        return result!!
    }
}
