package com.team.visuall2.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.team.visuall2.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The HTTP client of the app's backend. Requests run off the main thread and every callback comes
 * back on it. The base URL is the `api_base_url` resource unless the `apiBaseUrl` preference
 * (VisuAllPrefs) overrides it; the calling device goes along as the `X-Device-Id` header.
 */
class ApiClient(context: Context) {

    interface ResultCallback {
        fun onSuccess(body: JsonObject)
        fun onError(message: String)

        /** The server could not be reached (no connection, timeout); defaults to [onError]. */
        fun onTransportError(message: String) = onError(message)
    }

    private val appContext = context.applicationContext

    private val baseUrl: String =
        (appContext.getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE).getString("apiBaseUrl", null)
            ?.takeIf { it.isNotBlank() } ?: appContext.getString(R.string.api_base_url)).trimEnd('/')

    fun get(path: String, callback: ResultCallback) = send("GET", path, null, callback)

    fun post(path: String, body: JsonObject, callback: ResultCallback) = send("POST", path, body, callback)

    fun put(path: String, body: JsonObject, callback: ResultCallback) = send("PUT", path, body, callback)

    fun delete(path: String, body: JsonObject, callback: ResultCallback) = send("DELETE", path, body, callback)

    private fun send(method: String, path: String, body: JsonObject?, callback: ResultCallback) {
        val deviceId = DeviceIdentity.current(appContext)
        io.execute {
            val outcome: ResultCallback.() -> Unit = try {
                val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Device-Id", deviceId)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = conn.responseCode
                val text = (if (status < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                conn.disconnect()
                val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                if (status in 200..299) {
                    if (json != null) ({ onSuccess(json) }) else ({ onError("Malformed response") })
                } else {
                    // The server's own message when it sent one, else the status line.
                    val message = json?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                        ?: "Server error $status"
                    ({ onError(message) })
                }
            } catch (e: IOException) {
                val message = e.message ?: "Can't reach the server"
                ({ onTransportError(message) })
            }
            main.post { callback.outcome() }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
        val io = Executors.newCachedThreadPool()
        val main = Handler(Looper.getMainLooper())
    }
}
