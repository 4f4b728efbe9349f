package com.team.visuall2.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingOp
import com.team.visuall2.offline.PendingQueue

/**
 * The per-account calibration, eye-test, and filter-profile document.
 */
object UserDataRepository {

    private val gson = Gson()

    /** What the server holds for this account; each section null if absent. */
    data class UserData(
        val calibration: CalibrationProfile?,
        val eyeTest: EyeTestPhase.Results?,
        val filterCollection: FilterCollection?
    ) {
        /** The active filter profile at the current time, or null if there is none. */
        val filter: FilterProfile? get() = filterCollection?.takeUnless { it.isEmpty() }
            ?.activeProfile(System.currentTimeMillis())

        /** A fitted calibration. */
        val calibrationDone: Boolean get() = calibration?.fit == true

        /** A concluded (not inconclusive) eye test. */
        val eyeTestDone: Boolean get() = eyeTest?.inconclusive == false

        // This is time-dependent through filter.
        val filterDone: Boolean get() = filter != null
    }

    interface FetchCallback {
        fun onLoaded(data: UserData)
        fun onError(message: String)
    }

    interface WriteCallback {
        fun onSaved()
        fun onError(message: String)

        /** Defaults to [onError]. */
        fun onTransportError(message: String) = onError(message)
    }

    /**
     * A [WriteCallback] that ignores every result.
     */
    val NoOp: WriteCallback = object : WriteCallback {
        override fun onSaved() {}
        override fun onError(message: String) {}
    }

    /**
     * Persists the current calibration. Routes through [OfflineStore.updateUserData]
     * so the local profile stays correct even when the server is unreachable.
     */
    fun saveCalibration(context: Context, profile: CalibrationProfile, callback: WriteCallback = NoOp) {
        // The local cache is updated before the request and kept whatever the PUT returns, so a
        // queued op and the cache agree.
        OfflineStore.updateUserData(context) { it.copy(calibration = profile) }
        put(
            context, callback,
            PendingOp(PendingOp.Type.SAVE_CALIBRATION, calibration = profile),
            "calibration" to gson.toJsonTree(profile)
        )
    }

    /**
     * Persists a completed eye-test result. Offline-capable like [saveCalibration].
     * Does not update the local filter profile.
     */
    fun saveEyeTestResult(context: Context, results: EyeTestPhase.Results, callback: WriteCallback = NoOp) {
        OfflineStore.updateUserData(context) { it.copy(eyeTest = results) }
        put(
            context, callback,
            PendingOp(PendingOp.Type.SAVE_EYE_TEST, eyeTest = results),
            "eyeTest" to gson.toJsonTree(results)
        )
    }

    /**
     * Clears the account-wide calibration and eye-test sections plus the local cache.
     */
    fun reset(context: Context, callback: WriteCallback = NoOp) {
        OfflineStore.updateUserData(context) { it.copy(calibration = null, eyeTest = null) }
        // With no queued op, a transport failure goes to onTransportError, while the local
        // sections are already cleared.
        put(
            context, callback, null,
            "calibration" to JsonNull.INSTANCE,
            "eyeTest" to JsonNull.INSTANCE
        )
    }

    /**
     * Deletes only calibration (local cache and account-wide data), leaving
     * eye-test state unchanged.
     */
    fun resetCalibration(context: Context, callback: WriteCallback = NoOp) {
        OfflineStore.updateUserData(context) { it.copy(calibration = null) }
        put(
            context, callback,
            PendingOp(PendingOp.Type.RESET_CALIBRATION),
            "calibration" to JsonNull.INSTANCE
        )
    }

    /**
     * Deletes all screening and filter-baseline data for this device and account.
     * Login and calibration remain intact; device-local history is removed as
     * part of the reset.
     */
    fun deleteEyeTestData(context: Context, callback: WriteCallback = NoOp) {
        OfflineStore.updateUserData(context) { it.copy(eyeTest = null) }
        put(
            context,
            object : WriteCallback {
                // This runs both after a server success and after the delete was queued offline.
                override fun onSaved() {
                    // Only once the delete is saved or queued for the server may
                    // the staged comparison and the baselines be discarded.
                    BaselineGeneration.discardFailure(context)
                    FilterPresetRepository.clearBaselines(context)
                    EyeTestHistoryRepository.deleteForThisDevice(context)
                    callback.onSaved()
                }

                // A transport failure never reaches here because the delete is queued and reported
                // as saved. A server error skips the baseline and history cleanup.
                override fun onError(message: String) = callback.onError(message)
            },
            PendingOp(PendingOp.Type.DELETE_EYE_TEST),
            "eyeTest" to JsonNull.INSTANCE
        )
    }

    /**
     * PUT without a local-cache write and without queueing. A transport failure
     * returns as [WriteCallback.onTransportError].
     */
    fun pushCalibration(context: Context, profile: CalibrationProfile, callback: WriteCallback) =
        put(context, callback, null, "calibration" to gson.toJsonTree(profile))

    /**
     * Like pushCalibration, this neither touches the local cache nor queues anything.
     */
    fun pushEyeTest(context: Context, results: EyeTestPhase.Results, callback: WriteCallback) =
        put(context, callback, null, "eyeTest" to gson.toJsonTree(results))

    fun pushResetCalibration(context: Context, callback: WriteCallback) =
        put(context, callback, null, "calibration" to JsonNull.INSTANCE)

    fun pushDeleteEyeTest(context: Context, callback: WriteCallback) =
        put(context, callback, null, "eyeTest" to JsonNull.INSTANCE)

    /** Fetches the account's stored data, caching it locally on success. */
    fun fetch(context: Context, callback: FetchCallback) {
        val email = loggedInEmail(context) ?: return callback.onError("Not signed in")
        ApiClient(context).get("/api/user-data/$email", object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) {
                // A body without "data" parses as if every section were absent.
                val data = body.getAsJsonObject("data") ?: JsonObject()
                // Gson failures from parse or parseFilterCollection end up in onFailure, and the
                // cache is untouched then.
                runCatching {
                    UserData(
                        parse(data, "calibration", CalibrationProfile::class.java),
                        parse(data, "eye_test", EyeTestPhase.Results::class.java),
                        parseFilterCollection(data.get("filter"))
                    )
                }.onSuccess { userData ->
                    OfflineStore.saveUserData(
                        context, OfflineStore.CachedUserData(userData.calibration, userData.eyeTest)
                    )
                    // An absent filter section leaves any earlier cached filters in place.
                    userData.filterCollection?.let { OfflineStore.saveFilters(context, it) }
                    callback.onLoaded(userData)
                }.onFailure { callback.onError(it.message ?: "Malformed data") }
            }

            override fun onError(message: String) = callback.onError(message)

            override fun onTransportError(message: String) {
                // The cache is used only on transport failure. A server error is passed straight
                // through, and with no cache the transport message is reported.
                OfflineStore.loadUserData(context)?.let { cached ->
                    // Fall back to the locally cached sections and filters.
                    callback.onLoaded(
                        UserData(
                            cached.calibration,
                            cached.eyeTest,
                            OfflineStore.loadFilters(context)
                        )
                    )
                } ?: callback.onError(message)
            }
        })
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun loggedInEmail(context: Context): String? =
        context.applicationContext
            .getSharedPreferences("VisuAllPrefs", Context.MODE_PRIVATE)
            .getString("emailLoggedIn", null)
            ?.takeIf { it.isNotBlank() }

    internal fun <T> parse(obj: JsonObject, key: String, type: Class<T>): T? {
        val element = obj.get(key)
        // JSON null or a primitive reads as absent, so a cleared section comes back as null.
        if (element == null || !element.isJsonObject) return null
        return gson.fromJson(element, type)
    }

    internal fun parseFilterCollection(element: JsonElement?): FilterCollection? =
        if (element == null || !element.isJsonObject) null
        else gson.fromJson(element.asJsonObject, FilterCollection::class.java).normalized()

    /**
     * @param queueOp op to enqueue on a transport failure; when null the failure
     *        is reported through [WriteCallback.onTransportError] instead.
     */
    private fun put(
        context: Context,
        callback: WriteCallback,
        queueOp: PendingOp? = null,
        vararg fields: Pair<String, JsonElement>
    ) {
        // When no one is signed in, no request is made, but callers have already written the local
        // cache.
        val email = loggedInEmail(context) ?: return callback.onError("Not signed in")
        val body = JsonObject().apply {
            addProperty("email", email)
            // Fields are added after "email", so a field with that key would replace it.
            fields.forEach { (key, value) -> add(key, value) }
        }
        ApiClient(context).put("/api/user-data", body, object : ApiClient.ResultCallback {
            override fun onSuccess(body: JsonObject) = callback.onSaved()
            override fun onError(message: String) = callback.onError(message)

            override fun onTransportError(message: String) {
                // Only transport failures are queued. A server rejection goes to onError and is
                // never retried, though the local cache keeps the new value.
                if (queueOp != null) {
                    // Local cache already holds the new section via updateUserData,
                    // so the profile is correct — just owed to the server.
                    PendingQueue.enqueue(context, queueOp)
                    callback.onSaved()
                } else {
                    callback.onTransportError(message)
                }
            }
        })
    }
}
