/*
 * Sends the user's chat history and current filter settings to the server's filter chat endpoint
 * and turns the answer into an assistant reply plus a filter profile. chat reads the signed-in
 * email from shared preferences, builds the request body with filterFields and posts it through
 * ApiClient. On success, parseResponse reads the "data" object and applyFilter overlays any
 * returned fields onto the current profile. Replies and parse failures both reach the caller
 * through ChatCallback.
 */
package com.team.visuall2.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.BandHsl
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterSource

/**
 * AI filter-assistant chat. POST `/api/filters/chat`.
 */
object FilterChatRepository {

    data class ChatMessage(val role: String, val text: String)

    /** The assistant's reply plus the (possibly updated) filter profile. */
    data class ChatResponse(val reply: String, val profile: FilterProfile)

    interface ChatCallback {
        fun onReply(response: ChatResponse)
        fun onError(message: String)
    }

    private val gson = Gson()
    private val bandMapType = object : TypeToken<Map<Int, BandHsl>>() {}.type

    /**
     * Returns null when no email is stored or the stored one is blank, so a blank value counts as
     * signed out.
     */
    private fun email(context: Context): String? {
        val stored = context.applicationContext
            .getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE)
            .getString("emailLoggedIn", null)
        return stored?.takeIf { it.isNotBlank() }
    }

    fun chat(context: Context, history: List<ChatMessage>, current: FilterProfile, callback: ChatCallback) {
        val userEmail = email(context)
        // Without an email no request is sent, and the error is delivered before chat returns.
        if (userEmail == null) {
            callback.onError("Not signed in")
            return
        }
        val body = JsonObject().apply {
            addProperty("email", userEmail)
            add("messages", gson.toJsonTree(history.map { m ->
                JsonObject().apply {
                    addProperty("role", m.role)
                    addProperty("text", m.text)
                }
            }))
            add("currentFilter", filterFields(current))
        }
        ApiClient(context).post("/api/filters/chat", body, object : ApiClient.ResultCallback {
            override fun onSuccess(response: JsonObject) {
                // runCatching turns a missing "data" object, a non-string reply or a malformed
                // band map into onError with the exception's message, or "Malformed data" when it
                // has none.
                runCatching { parseResponse(response.getAsJsonObject("data"), current) }.fold(
                    onSuccess = { callback.onReply(it) },
                    onFailure = { callback.onError(it.message ?: "Malformed data") },
                )
            }
            override fun onError(message: String) = callback.onError(message)
        })
    }

    /** The filter half of a profile, as sent to the server. */
    private fun filterFields(profile: FilterProfile): JsonObject = JsonObject().apply {
        addProperty("deficiency", profile.deficiency.name)
        addProperty("severityPct", profile.severityPct)
        // The band map goes out as a JSON object with the band numbers as string keys, and
        // applyFilter reads the same shape back through bandMapType.
        add("hslByBand", gson.toJsonTree(profile.hslByBand))
    }

    internal fun parseResponse(data: JsonObject, current: FilterProfile): ChatResponse {
        // An envelope with no usable reply is malformed even when a `filter`
        // is present, so fail here instead of surfacing an empty chat bubble.
        val reply = data.get("reply")?.asString?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Empty AI reply")
        val filter = data.getAsJsonObject("filter")
        // When the server sends no filter, the current profile is returned unchanged, including
        // its source and timestamp.
        val updated = if (filter != null) applyFilter(filter, current) else current
        return ChatResponse(reply, updated)
    }

    /** Overlay the returned axes onto the current profile. */
    private fun applyFilter(f: JsonObject, current: FilterProfile): FilterProfile {
        // Each field falls back to the current profile's value on its own, and an unknown
        // deficiency name also falls back instead of failing.
        val deficiency = f.get("deficiency")?.asString
            ?.let { runCatching { Daltonizer.Deficiency.valueOf(it) }.getOrNull() }
            ?: current.deficiency
        // Out-of-range severities are clamped, so 150 becomes 100 and -5 becomes 0.
        val severity = f.get("severityPct")?.asInt?.coerceIn(0, 100) ?: current.severityPct
        val hslByBand = f.getAsJsonObject("hslByBand")
            ?.let { gson.fromJson<Map<Int, BandHsl>>(it, bandMapType) }
            ?: current.hslByBand
        // Any returned filter object marks the profile MANUAL and stamps the current time, even if
        // every field fell back.
        return current.copy(
            deficiency = deficiency,
            severityPct = severity,
            source = FilterSource.MANUAL,
            savedAtMs = System.currentTimeMillis(),
            hslByBand = hslByBand,
        )
    }
}
