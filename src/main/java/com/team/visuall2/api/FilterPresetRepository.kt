package com.team.visuall2.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingOp
import com.team.visuall2.offline.PendingQueue

/**
 * Manages the signed-in user's saved [FilterCollection] through the [ApiClient] backend
 * and mirrors fetches and mutations into [OfflineStore]:
 *
 * - Reads prefer the network ([fetch], [fetchBaselines]); on a transport failure they
 *   fall back to the mirrored copy, if there is one.
 * - Mutations update the mirror right away. When the write fails with a
 *   [WriteCallback.onTransportError] / [PresetCallback.onTransportError], the
 *   driver-facing entry points queue the mutation on [PendingQueue] and report success;
 *   any other failure is reported on `onError`.
 *
 * The `push*` functions are the network half of each mutation: the real HTTP write
 * without any mirror update or queueing.
 */
object FilterPresetRepository {

    /**
     * Callback for backend operations which return a full filter collection.
     *
     * - If the call succeeds, [onLoaded] contains the [FilterCollection].
     * - If it fails, [onError] contains a message.
     */
    interface LoadCallback {
        fun onLoaded(collection: FilterCollection)
        fun onError(message: String)
    }

    /**
     * Callback for backend operations which return a single [FilterPreset].
     *
     * - If the call succeeds, [onResult] contains the returned [FilterPreset].
     * - If it fails, [onError] contains a message.
     */
    interface PresetCallback {
        fun onResult(preset: FilterPreset)
        fun onError(message: String)
        /** See [WriteCallback.onTransportError]; defaults to [onError]. */
        fun onTransportError(message: String) = onError(message)
    }

    /**
     * Callback for backend mutations that are only expected to succeed or fail.
     *
     * [onTransportError] signals a connection failure; by default it is reported
     * on [onError].
     */
    interface WriteCallback {
        fun onSaved()
        fun onError(message: String)
        fun onTransportError(message: String) = onError(message)
    }

    /**
     * Callback for backend operations which return a list of [FilterPreset] baselines:
     *
     * - If the call succeeds, [onLoaded] contains the list of [FilterPreset]s.
     * - If it fails, [onError] contains a message.
     *
     * **How baselines are invoked:**
     * - [generateBaselines] generates baselines on the server from an [EyeTestPhase.Results].
     * - [fetchBaselines] fetches the user's saved baselines.
     */
    interface BaselinesCallback {
        fun onLoaded(baselines: List<FilterPreset>)
        fun onError(message: String)
    }

    /**
     * One shared instance is reused for every request; Gson instances are thread-safe.
     */
    private val gson = Gson()

    /** The no-op write callback for callers that don't care about the outcome. */
    val noOpWrite: WriteCallback = object : WriteCallback {
        override fun onSaved() {}
        override fun onError(message: String) {}
    }

    /**
     * This is the default for generateBaselines, so callers that pass no callback get the mirror
     * update without any report.
     */
    private val noOpBaselines = object : BaselinesCallback {
        override fun onLoaded(baselines: List<FilterPreset>) {}
        override fun onError(message: String) {}
    }

    /** The signed-in user's email (also the backend account key), or null. */
    private fun email(context: Context): String? =
        context.applicationContext.getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE)
            .getString("emailLoggedIn", null)?.takeIf { it.isNotBlank() }

    /**
     * Loads the user's saved filters (GET `/api/filters/:email`).
     *
     * A parsed reply is mirrored and returned; a malformed one is reported on
     * [LoadCallback.onError]. On a transport failure the mirrored [FilterCollection]
     * is returned instead, or the error if nothing is mirrored.
     */
    fun fetch(context: Context, callback: LoadCallback) {
        // With no signed-in email, the error is reported synchronously and neither the network nor
        // the mirror is consulted.
        val email = email(context) ?: return callback.onError("Not signed in")
        ApiClient(context).get("/api/filters/$email", object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) {
                // Parsing and normalizing run inside runCatching, so any exception there,
                // including a missing or non-object `data`, ends up on onError. The mirror is
                // written only after a successful parse, so a malformed reply never overwrites it.
                runCatching {
                    gson.fromJson(body.getAsJsonObject("data"), FilterCollection::class.java)
                        .normalized()
                }
                    .onSuccess {
                        OfflineStore.saveFilters(context, it)
                        callback.onLoaded(it)
                    }
                    .onFailure { callback.onError(it.message ?: "Malformed data") }
            }

            override fun onError(message: String) = callback.onError(message)

            // Only connection failures fall back to the mirror. A server onError is passed
            // straight through, even when a mirrored copy exists.
            override fun onTransportError(message: String) {
                val cached = OfflineStore.loadFilters(context)
                if (cached != null) callback.onLoaded(cached) else callback.onError(message)
            }
        })
    }

    /**
     * Generates baseline [FilterPreset]s from an eye test (POST `/api/filters/generate`).
     *
     * Nothing is queued offline; a successful reply is mirrored like [fetchBaselines].
     */
    fun generateBaselines(
        context: Context, eyeTest: EyeTestPhase.Results, callback: BaselinesCallback = noOpBaselines,
    ) {
        val email = email(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply {
            addProperty("email", email)
            add("eyeTest", gson.toJsonTree(eyeTest))
        }
        // No onTransportError override here, so connection failures are neither served from the
        // mirror nor queued.
        ApiClient(context).post("/api/filters/generate", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = parseBaselines(context, body, callback)
            override fun onError(message: String) = callback.onError(message)
        })
    }

    /**
     * Deletes every baseline (DELETE `/api/filters/baselines`, email in the body).
     *
     * Wipes the mirrored baselines immediately and queues the delete when offline.
     */
    fun clearBaselines(context: Context, callback: WriteCallback = noOpWrite) {
        // The mirror is emptied before the DELETE is sent and is not restored if the server then
        // rejects it with onError. Only a later successful fetchBaselines or generateBaselines
        // refills it.
        OfflineStore.saveBaselines(context, emptyList())
        pushClearBaselines(context, object : WriteCallback {
            override fun onSaved() = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) {
                // A queued clear is reported to the caller as saved. Callers cannot tell an
                // offline success from an online one.
                PendingQueue.enqueue(context, PendingOp(PendingOp.Type.CLEAR_BASELINES))
                callback.onSaved()
            }
        })
    }

    /** The network half of [clearBaselines]: the real DELETE. */
    fun pushClearBaselines(context: Context, callback: WriteCallback) {
        val email = email(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply { addProperty("email", email) }
        ApiClient(context).delete("/api/filters/baselines", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    /**
     * Fetches the user's saved baseline [FilterPreset]s (GET `/api/filters/baselines/:email`).
     *
     * Mirrored into [OfflineStore] on success, and served back from that mirror on a
     * transport failure. A malformed reply is reported on [BaselinesCallback.onError]
     * and leaves the mirror untouched.
     */
    fun fetchBaselines(context: Context, callback: BaselinesCallback) {
        val email = email(context) ?: return callback.onError("Not signed in")
        ApiClient(context).get("/api/filters/baselines/$email", object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = parseBaselines(context, body, callback)
            override fun onError(message: String) = callback.onError(message)

            override fun onTransportError(message: String) {
                val cached = OfflineStore.loadBaselines(context)
                if (cached != null) callback.onLoaded(cached) else callback.onError(message)
            }
        })
    }

    /** Validates a `{ data: { baselines: [...] } }` reply, mirrors it and reports it. */
    private fun parseBaselines(context: Context, body: JsonObject, callback: BaselinesCallback) {
        runCatching {
            // A reply without `data` or without `baselines` parses as an empty list. That empty
            // list is then mirrored, replacing any previously stored baselines.
            val data = body.getAsJsonObject("data") ?: JsonObject()
            data.getAsJsonArray("baselines")?.map {
                gson.fromJson(it, FilterPreset::class.java).normalized()
            } ?: emptyList()
        }
            .onSuccess {
                OfflineStore.saveBaselines(context, it)
                callback.onLoaded(it)
            }
            .onFailure { callback.onError(it.message ?: "Malformed data") }
    }

    /**
     * Creates a saved preset from [draft] (POST `/api/filters`).
     *
     * Offline the preset gets a fresh local id, is mirrored and queued for replay.
     */
    fun create(context: Context, draft: FilterPreset, callback: PresetCallback) {
        pushCreate(context, draft, object : PresetCallback {
            override fun onResult(preset: FilterPreset) {
                // The mirror is appended only on a server reply, so it gets the preset with the id
                // the server returned. It is not updated on onError.
                OfflineStore.updateFilters(context) { it.copy(presets = it.presets + preset) }
                callback.onResult(preset)
            }

            override fun onError(message: String) = callback.onError(message)

            override fun onTransportError(message: String) {
                // Mirror the preset under its local id so it can be used right away,
                // queue the create for replay, and hand the preset back.
                val local = draft.copy(id = PendingQueue.newLocalId()).normalized()
                OfflineStore.updateFilters(context) { it.copy(presets = it.presets + local) }
                PendingQueue.enqueue(
                    context,
                    PendingOp(PendingOp.Type.CREATE_PRESET, preset = local),
                )
                callback.onResult(local)
            }
        })
    }

    /** The network half of [create]: POSTs [draft] without touching the mirror. */
    fun pushCreate(context: Context, draft: FilterPreset, callback: PresetCallback) {
        // The push functions touch neither the mirror nor the queue. A connection failure reaches
        // the caller as onTransportError, and a missing email is reported synchronously without a
        // request.
        val email = email(context) ?: return callback.onError("Not signed in")
        ApiClient(context)
            .post("/api/filters", presetBody(email, draft), object : ApiClient.ResultCallback {
                override fun onSuccess(body: JsonObject) = parsePreset(body, callback)
                override fun onError(message: String) = callback.onError(message)
                override fun onTransportError(message: String) = callback.onTransportError(message)
            })
    }

    /**
     * Updates an existing saved preset (PUT `/api/filters/:id`).
     *
     * The mirror reflects the edit immediately. A preset still carrying a local id
     * has no server row yet, so its edit goes onto the queue instead of the network.
     */
    fun update(context: Context, preset: FilterPreset, callback: PresetCallback) {
        // The edit lands in the mirror before any network call and is not rolled back on onError.
        // A preset whose id is not already mirrored is not added; the map only replaces matching
        // ids.
        OfflineStore.updateFilters(context) { cached ->
            cached.copy(presets = cached.presets.map {
                if (it.id == preset.id) preset else it
            })
        }
        // A local id has no server row to PUT to, so the edit is queued and the network is skipped
        // entirely. The mirror was updated first, so the caller still sees the change.
        if (PendingQueue.isLocalId(preset.id)) {
            PendingQueue.enqueue(
                context,
                PendingOp(PendingOp.Type.UPDATE_PRESET, preset = preset),
            )
            return callback.onResult(preset)
        }
        pushUpdate(context, preset, object : PresetCallback {
            // The caller receives the server's copy of the preset, but the mirror keeps the
            // caller's version written above. Any field the server changes shows up in the mirror
            // only after the next successful fetch.
            override fun onResult(preset: FilterPreset) = callback.onResult(preset)
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) {
                // The mirror already shows the edit; replay it when back online.
                PendingQueue.enqueue(
                    context,
                    PendingOp(PendingOp.Type.UPDATE_PRESET, preset = preset),
                )
                callback.onResult(preset)
            }
        })
    }

    /** The network half of [update]: PUTs [preset] without touching the mirror. */
    fun pushUpdate(context: Context, preset: FilterPreset, callback: PresetCallback) {
        val email = email(context) ?: return callback.onError("Not signed in")
        ApiClient(context)
            .put("/api/filters/${preset.id}", presetBody(email, preset), object : ApiClient.ResultCallback {
                override fun onSuccess(body: JsonObject) = parsePreset(body, callback)
                override fun onError(message: String) = callback.onError(message)
                override fun onTransportError(message: String) = callback.onTransportError(message)
            })
    }

    /**
     * Deletes every preset for the user (DELETE `/api/filters/all`) in one shot.
     *
     * The mirror is cleared synchronously -- presets, the applied preset and the
     * enabled flag -- and the delete is queued for replay when offline.
     */
    fun deleteAll(context: Context, callback: WriteCallback) {
        // Besides removing the presets, this clears the applied preset and the enabled flag, so
        // nothing points at a removed preset.
        OfflineStore.updateFilters(context) {
            it.copy(presets = emptyList(), activeId = null, enabled = false)
        }
        pushDeleteAll(context, object : WriteCallback {
            override fun onSaved() = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) {
                PendingQueue.enqueue(context, PendingOp(PendingOp.Type.DELETE_ALL_PRESETS))
                callback.onSaved()
            }
        })
    }

    /** The network half of [deleteAll]: the real DELETE. */
    fun pushDeleteAll(context: Context, callback: WriteCallback) {
        val email = email(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply { addProperty("email", email) }
        ApiClient(context).delete("/api/filters/all", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    /**
     * Deletes a saved preset (DELETE `/api/filters/:id`, email in the body).
     *
     * Removes the preset from the mirror immediately, clearing the applied preset
     * if it was the one removed. When the device is offline the delete is queued
     * for replay instead of lost.
     */
    fun delete(context: Context, presetId: String, callback: WriteCallback) {
        // Removes every preset with this id. The applied preset is cleared only if it is the one
        // removed; otherwise it is kept as is.
        OfflineStore.updateFilters(context) { cached ->
            val presets = cached.presets.filterNot { it.id == presetId }
            cached.copy(
                presets = presets,
                activeId = if (cached.activeId == presetId) null else cached.activeId,
            )
        }
        // As with update, a local id means there is nothing on the server to DELETE yet. The op is
        // queued rather than sent.
        if (PendingQueue.isLocalId(presetId)) {
            // No server row yet, so the delete goes onto the queue; the mirror
            // already shows it gone.
            PendingQueue.enqueue(
                context,
                PendingOp(PendingOp.Type.DELETE_PRESET, presetId = presetId),
            )
            return callback.onSaved()
        }
        pushDelete(context, presetId, object : WriteCallback {
            override fun onSaved() = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) {
                // The mirror already shows it gone; reconcile when back online.
                PendingQueue.enqueue(
                    context,
                    PendingOp(PendingOp.Type.DELETE_PRESET, presetId = presetId),
                )
                callback.onSaved()
            }
        })
    }

    /** The network half of [delete]: DELETEs without touching the mirror. */
    fun pushDelete(context: Context, presetId: String, callback: WriteCallback) {
        val email = email(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply { addProperty("email", email) }
        ApiClient(context).delete("/api/filters/$presetId", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    /**
     * Persists the applied preset and/or the enabled flag (PUT `/api/filters/selection`,
     * email in the body).
     *
     * Pass [activeId] to change the applied preset, or [enabled] to toggle on/off.
     * Naming a preset that still has a local id (its create is still queued) defers
     * the write onto the queue.
     */
    fun saveSelection(
        context: Context, activeId: String?, enabled: Boolean?, callback: WriteCallback,
    ) {
        // A null argument means "unchanged", so this call can never clear activeId. For example,
        // with a mirror of activeId "a1", enabled false, calling saveSelection(null, true) leaves
        // "a1" and sets enabled to true. The body then carries only email and enabled.
        OfflineStore.updateFilters(context) { cached ->
            cached.copy(
                activeId = activeId ?: cached.activeId,
                enabled = enabled ?: cached.enabled,
            )
        }
        // Only activeId is checked for a local id. A call that only toggles enabled always goes to
        // the network.
        if (activeId != null && PendingQueue.isLocalId(activeId)) {
            PendingQueue.enqueue(
                context,
                PendingOp(PendingOp.Type.SAVE_SELECTION, activeId = activeId, enabled = enabled),
            )
            return callback.onSaved()
        }
        pushSelection(context, activeId, enabled, object : WriteCallback {
            override fun onSaved() = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) {
                // The mirror already shows the selection; reconcile when back online.
                PendingQueue.enqueue(
                    context,
                    PendingOp(PendingOp.Type.SAVE_SELECTION, activeId = activeId, enabled = enabled),
                )
                callback.onSaved()
            }
        })
    }

    /** The network half of [saveSelection]: PUTs without touching the mirror. */
    fun pushSelection(
        context: Context, activeId: String?, enabled: Boolean?, callback: WriteCallback,
    ) {
        val email = email(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply {
            addProperty("email", email)
            // Null parameters are left out of the body rather than sent as JSON null.
            if (activeId != null) addProperty("activeId", activeId)
            if (enabled != null) addProperty("enabled", enabled)
        }
        ApiClient(context).put("/api/filters/selection", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)
            override fun onTransportError(message: String) = callback.onTransportError(message)
        })
    }

    /** Serialises just the editable fields of [preset], addressing it to [email]. */
    private fun presetBody(email: String, preset: FilterPreset) = JsonObject().apply {
        // The id is not in the body; PUT carries it in the path and POST lets the server choose
        // one.
        addProperty("email", email)
        addProperty("name", preset.name)
        // Enums are sent by name.
        addProperty("deficiency", preset.deficiency.name)
        addProperty("severityPct", preset.severityPct)
        addProperty("source", preset.source.name)
        add("hslByBand", gson.toJsonTree(preset.hslByBand))
    }

    /** Validates a `{ data: FilterPreset }` reply, then reports the preset (or an error). */
    private fun parsePreset(body: JsonObject, callback: PresetCallback) {
        // Same contract as the other parsers: a missing or unparseable `data` is reported on
        // onError, never on onResult.
        runCatching { gson.fromJson(body.getAsJsonObject("data"), FilterPreset::class.java).normalized() }
            .onSuccess { callback.onResult(it) }
            .onFailure { callback.onError(it.message ?: "Malformed data") }
    }
}
