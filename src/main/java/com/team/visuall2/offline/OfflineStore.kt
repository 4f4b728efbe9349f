package com.team.visuall2.offline

import android.content.Context
import com.google.gson.Gson
import com.team.visuall2.api.EyeTestHistoryEntry
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import java.io.File

/**
 * Local storage for offline mode.
 *
 * Everything here is plain JSON files under
 *   <filesDir>/offline-cache/<email>/
 *
 * Six caches live in that folder:
 * - user-data.json             : {CalibrationProfile,EyeTestPhase.Results}
 * - filters.json               : the customized {FilterCollection}
 * - history.json               : the test-history entries shown in the app
 * - baselines.json             : the baseline presets
 * - failed-baseline-eye-test.json         : a baseline eye test waiting to be retried
 * - pending-ops.json           : mutations made offline
 *
 * The folder is NAMESPACED by the logged-in email and nothing is written until an email is known.
 */
object OfflineStore {
    private val gson = Gson()

    private const val USER_DATA_FILE = "user-data.json"
    private const val FILTERS_FILE = "filters.json"
    private const val HISTORY_FILE = "history.json"
    private const val BASELINES_FILE = "baselines.json"
    private const val FAILED_BASELINE_EYE_TEST_FILE = "failed-baseline-eye-test.json"
    private const val PENDING_OPS_FILE = "pending-ops.json"

    /**
     * The per-user cache folder.
     * Returns null if no account is logged in (nothing is read or written then).
     */
    private fun folder(context: Context): File? {
        val prefs = context.applicationContext.getSharedPreferences(
            "VisuAllPrefs", Context.MODE_PRIVATE
        )
        // A blank email counts as logged out, so no folder is used.
        val email = prefs.getString("emailLoggedIn", null)
            ?.takeIf { it.isNotBlank() } ?: return null
        val safeId = email.map { if (it.isLetterOrDigit()) it else '_' }.joinToString("")
        val dir = File(context.applicationContext.filesDir, "offline-cache/$safeId")
        // Runs on every access; it does nothing when the folder already exists.
        dir.mkdirs()
        return dir
    }

    private fun <T> load(context: Context, fileName: String, clazz: Class<T>): T? {
        val dir = folder(context) ?: return null
        val file = File(dir, fileName)
        if (!file.exists()) return null
        // A corrupt or unparsable file gives null, the same as a missing file or no logged-in
        // user.
        return runCatching { gson.fromJson(file.readText(), clazz) }.getOrNull()
    }

    private fun save(context: Context, fileName: String, value: Any) {
        val dir = folder(context) ?: return // no logged-in user --> dont write
        val file = File(dir, fileName)
        // A failed write is ignored, and the caller gets no signal that the cache was not updated.
        runCatching { file.writeText(gson.toJson(value)) }
    }

    // ======= Calibration data =======
    /** Calibration and eye-test data cached for offline use */
    data class CachedUserData(val calibration: CalibrationProfile? = null, val eyeTest: EyeTestPhase.Results? = null)

    fun loadUserData(context: Context): CachedUserData? = load(context, USER_DATA_FILE, CachedUserData::class.java)

    fun saveUserData(context: Context, data: CachedUserData) {
        save(context, USER_DATA_FILE, data)
    }

    fun updateUserData(context: Context, mutate: (CachedUserData) -> CachedUserData) {
        // A missing or unreadable cache starts the mutation from an empty CachedUserData.
        saveUserData(context, mutate(loadUserData(context) ?: CachedUserData()))
    }

    // ======= Customized filters =======
    fun loadFilters(context: Context): FilterCollection? = load(context, FILTERS_FILE, FilterCollection::class.java)?.normalized()

    fun saveFilters(context: Context, collection: FilterCollection) {
        save(context, FILTERS_FILE, collection)
    }

    /** Load--> mutate-->save in a single step for filters */
    fun updateFilters(context: Context, mutate: (FilterCollection) -> FilterCollection) {
        // The mutation receives the normalized collection, because loadFilters normalizes after
        // parsing.
        saveFilters(context, mutate(loadFilters(context) ?: FilterCollection()))
    }

    // ======= Test history =======

    /**
     * Cached test-history entries.
     * Stored here so history can still be shown when offline.
     *
     * - [pending]: entries not yet uploaded
     * - [fetched]: entries fetched from the server
     */
    data class CachedHistory(
        val pending: List<EyeTestHistoryEntry> = emptyList(),
        val fetched: List<EyeTestHistoryEntry> = emptyList()
    )

    fun loadHistory(context: Context): CachedHistory? = load(context, HISTORY_FILE, CachedHistory::class.java)

    fun updateHistory(context: Context, mutate: (CachedHistory) -> CachedHistory) {
        save(context, HISTORY_FILE, mutate(loadHistory(context) ?: CachedHistory()))
    }

    // ======= Baseline filter presets =======
    fun loadBaselines(context: Context): List<FilterPreset>? {
        val dir = folder(context) ?: return null
        val file = File(dir, BASELINES_FILE)
        if (!file.exists()) return null
        return runCatching {
            // Parsed as an array because a generic List type cannot be passed as a plain Class,
            // and each preset is normalized like the filters.
            gson.fromJson(file.readText(), Array<FilterPreset>::class.java)
                .map { it.normalized() }
        }.getOrNull()
    }

    fun saveBaselines(context: Context, baselines: List<FilterPreset>) {
        save(context, BASELINES_FILE, baselines)
    }

    // ======= Baseline app eye test =======

    fun loadFailedBaselineEyeTest(context: Context): EyeTestPhase.Results? = load(context, FAILED_BASELINE_EYE_TEST_FILE, EyeTestPhase.Results::class.java)

    fun saveFailedBaselineEyeTest(context: Context, eyeTest: EyeTestPhase.Results?) {
        if (eyeTest != null) {
            save(context, FAILED_BASELINE_EYE_TEST_FILE, eyeTest)
        } else {
            val dir = folder(context) ?: return
            // A null result deletes the retry file, so a later load returns null.
            runCatching { File(dir, FAILED_BASELINE_EYE_TEST_FILE).delete() }
        }
    }

    // ======= Pending ops =======
    fun loadOps(context: Context): List<PendingOp> {
        val dir = folder(context) ?: return emptyList()
        val file = File(dir, PENDING_OPS_FILE)
        if (!file.exists()) return emptyList()
        return runCatching {
            gson.fromJson(file.readText(), Array<PendingOp>::class.java)
                .toList()
        }.getOrDefault(emptyList())
    }

    fun saveOps(context: Context, ops: List<PendingOp>) {
        save(context, PENDING_OPS_FILE, ops)
    }
}
