package com.team.visuall2

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the backend stand-in (stubs/server.js) on a free port and points the app at it. */
class Backend : ExternalResource() {
    private var process: Process? = null
    var port = 0
        private set

    override fun before() = start()
    override fun after() = stop()

    /** Starts the server, on the port it had before when it is restarted (its store starts empty). */
    fun start() {
        val p = ProcessBuilder("node", File("stubs/server.js").absolutePath, port.toString())
            .redirectErrorStream(true).start()
        val line = p.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
        port = line.substringAfterLast(' ').trim().toInt()
        process = p
        prefs().edit().putString("apiBaseUrl", "http://127.0.0.1:$port").commit()
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}

fun prefs(): android.content.SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE)

fun context(): Context = ApplicationProvider.getApplicationContext()

fun signIn(email: String = "ada@example.org") {
    prefs().edit().putBoolean("isLoggedIn", true).putString("emailLoggedIn", email).commit()
}

/** Runs the main looper until [done] holds: the app's requests answer on it. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Calls [start] with a completion handler and waits for its value on the main looper. */
fun <T> await(start: ((T) -> Unit) -> Unit): T {
    var box: Result<T>? = null
    start { box = Result.success(it) }
    idleUntil { box != null }
    return box!!.getOrThrow()
}
