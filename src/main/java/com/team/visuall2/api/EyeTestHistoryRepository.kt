package com.team.visuall2.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingOp
import com.team.visuall2.offline.PendingQueue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * EyeTestHistoryRepository — client for the cloud-synced eye-test history.
 *
 *  - [record] / [deleteForThisDevice] are WRITES → ApiClient. A transport
 *    error does not fail them: the local cache is updated and the operation
 *    is queued for retry, and the caller is told it was saved.
 *  - [fetch] is the READ → hands back the fresh list, or the cached one
 *    when the backend cannot be reached.
 */
object EyeTestHistoryRepository {

    interface ListCallback {
        fun onError(message: String)
        fun onLoaded(entries: List<EyeTestHistoryEntry>)
    }

    interface WriteCallback {
        /** Network-level failure; by default treated like any other error. */
        fun onTransportError(message: String) = onError(message)
        fun onError(message: String)
        fun onSaved()
    }

    private val gson = Gson()

    /** Callback that ignores every outcome. */
    val NoOp: WriteCallback = object : WriteCallback {
        override fun onError(message: String) {}
        override fun onSaved() {}
    }

    /** The logged-in email, or null when unauthenticated. */
    private fun email(context: Context): String? {
        val prefs = context.applicationContext
            .getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE)
        // A blank stored email counts as signed out.
        return prefs.getString("emailLoggedIn", null)?.ifBlank { null }
    }

    // ── Record (WRITE) ─────────────────────────────────────────────────────

    /**
     * Builds a local entry — fresh UUID id, this device's id, thisDevice =
     * true, takenAt = now — and pushes it. On a transport error the entry is
     * prepended to the cached pending list and queued so the backend gets it
     * later.
     */
    fun record(
        context: Context,
        results: EyeTestPhase.Results,
        filterContext: HistoryFilterContext?,
        callback: WriteCallback = NoOp,
    ) {
        val entry = EyeTestHistoryEntry(
            id = UUID.randomUUID().toString(),
            deviceId = DeviceIdentity.current(context),
            thisDevice = true,
            filtered = filterContext != null,
            filterContext = filterContext,
            results = results,
            takenAtMs = System.currentTimeMillis(),
        )
        push(context, entry, object : WriteCallback {
            override fun onError(message: String) = callback.onError(message)
            override fun onSaved() = callback.onSaved()
            override fun onTransportError(message: String) {
                // The entry is prepended so the pending list stays newest first, and the same
                // entry (same UUID) is queued, so the cache and the retry refer to one record. The
                // caller then gets onSaved even though the backend has not seen it yet.
                OfflineStore.updateHistory(context) { it.copy(pending = listOf(entry) + it.pending) }
                PendingQueue.enqueue(context, PendingOp(PendingOp.Type.RECORD_HISTORY, historyEntry = entry))
                callback.onSaved()
            }
        })
    }

    fun push(context: Context, entry: EyeTestHistoryEntry, callback: WriteCallback) {
        val em = email(context)
        if (em == null) {
            callback.onError("Not signed in")
            return
        }
        val dto = JsonObject()
        dto.addProperty("email", em)
        // The entry's id and takenAt go on the wire too, so a replayed or retried entry keeps the
        // time it was taken and the server records it once. deviceId goes as the device header.
        dto.addProperty("id", entry.id)
        dto.addProperty("takenAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(entry.takenAtMs)))
        dto.add("results", gson.toJsonTree(entry.results))
        entry.filterContext?.let { dto.add("filterContext", gson.toJsonTree(it)) }
        ApiClient(context).post("/api/eye-test-history", dto, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    // ── Delete this device (WRITE) ─────────────────────────────────────────

    /**
     * Drops all pending entries and this device's fetched entries from the
     * local cache first, then tells the backend to remove its stored copies.
     * On a transport error the delete is queued for retry.
     */
    fun deleteForThisDevice(context: Context, callback: WriteCallback = NoOp) {
        // The cache is cleared before the request, so it stays cleared even when the backend then
        // reports onError or the user is not signed in.
        OfflineStore.updateHistory(context) { h ->
            h.copy(
                pending = emptyList(),
                fetched = h.fetched.filterNot { it.thisDevice },
            )
        }
        pushDeleteForThisDevice(context, object : WriteCallback {
            override fun onError(message: String) = callback.onError(message)
            override fun onSaved() = callback.onSaved()
            override fun onTransportError(message: String) {
                // The queued op carries no email; the email is read again from prefs when the op
                // is pushed.
                PendingQueue.enqueue(context, PendingOp(PendingOp.Type.DELETE_HISTORY_THIS_DEVICE))
                callback.onSaved()
            }
        })
    }

    fun pushDeleteForThisDevice(context: Context, callback: WriteCallback) {
        val em = email(context)
        if (em == null) {
            callback.onError("Not signed in")
            return
        }
        val dto = JsonObject()
        dto.addProperty("email", em)
        ApiClient(context).delete("/api/eye-test-history", dto, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    // ── Fetch (READ) ───────────────────────────────────────────────────────

    /**
     * GET the caller's entries. On success the fresh list is written to the
     * offline cache (fetched set) AND handed back. On a transport failure the
     * cached fetched + pending entries are handed back newest first; only
     * when nothing is cached does the error reach the caller.
     */
    fun fetch(context: Context, callback: ListCallback) {
        val em = email(context)
        if (em == null) {
            callback.onError("Not signed in")
            return
        }
        ApiClient(context).get("/api/eye-test-history/$em", object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) {
                val data = body.getAsJsonObject("data") ?: JsonObject()
                val array = data.getAsJsonArray("entries")
                // Array elements that are not objects, and rows parseEntry rejects, are dropped
                // rather than failing the whole fetch.
                val entries = array?.mapNotNull { parseEntry(it.takeIf { e -> e.isJsonObject }?.asJsonObject) }
                    ?: emptyList()
                // The fetched set is replaced wholesale and pending is left untouched. A body
                // without "data" or "entries" stores and returns an empty list.
                OfflineStore.updateHistory(context) { it.copy(fetched = entries) }
                callback.onLoaded(entries)
            }

            override fun onError(message: String) = callback.onError(message)

            override fun onTransportError(message: String) {
                val cached = OfflineStore.loadHistory(context)
                // Null only when nothing has ever been stored; an empty cached history still
                // reaches onLoaded as an empty list.
                if (cached == null) {
                    callback.onError(message)
                } else {
                    callback.onLoaded(
                        (cached.pending + cached.fetched).sortedByDescending { it.takenAtMs },
                    )
                }
            }
        })
    }

    /** Decode one wire entry; null skips malformed rows. id and results are
     *  required — without them the entry is dropped. */
    internal fun parseEntry(dict: JsonObject?): EyeTestHistoryEntry? {
        if (dict == null) return null
        val id = dict.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val results = runCatching {
            // A missing "results" element makes fromJson return null, and a type mismatch throws;
            // both drop the row.
            gson.fromJson(dict.get("results"), EyeTestPhase.Results::class.java)
        }.getOrNull() ?: return null
        val deviceId = dict.get("deviceId")?.takeIf { it.isJsonPrimitive }?.asString
        val thisDevice = dict.get("thisDevice")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        val filtered = dict.get("filtered")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        val filterContext = runCatching {
            // A bad or absent filterContext becomes null instead of rejecting the entry.
            gson.fromJson(dict.get("filterContext"), HistoryFilterContext::class.java)
        }.getOrNull()
        val takenAtMs = dict.get("takenAt")?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { parseIso(it) }
            ?: System.currentTimeMillis()
        return EyeTestHistoryEntry(
            id = id,
            deviceId = deviceId,
            thisDevice = thisDevice,
            filtered = filtered,
            filterContext = filterContext,
            results = results,
            takenAtMs = takenAtMs,
        )
    }

    /** ISO-8601 UTC timestamp, with or without milliseconds → epoch millis;
     *  null when no format matches. */
    private fun parseIso(value: String): Long? {
        // The millisecond pattern is tried first; a value without ".SSS" fails it and matches the
        // second.
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        for (pattern in formats) {
            // A new formatter per attempt, because SimpleDateFormat is not thread-safe. Locale.US
            // keeps digit parsing independent of the device locale.
            val parsed = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.let { runCatching { it.parse(value)?.time }.getOrNull() }
            if (parsed != null) return parsed
        }
        return null
    }
}
