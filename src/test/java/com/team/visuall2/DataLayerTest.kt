/*
 * Turns the repositories' callback APIs into plain return values and uses them to test, with
 * Robolectric, how writes made while the test backend is stopped are queued, replayed and mirrored
 * once it runs again. Each helper passes an anonymous callback to a repository and hands its
 * single outcome to await, so a test reads one value. Most tests follow the same order: sign in,
 * stop the backend, write, start it, sync, wipe the offline cache, then fetch again to check what
 * the server kept.
 */
package com.team.visuall2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.team.visuall2.api.BaselineGeneration
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.ConeType
import com.team.visuall2.eyetest.EyeTestEngine
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterSource
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingOp
import com.team.visuall2.offline.PendingQueue
import com.team.visuall2.offline.SyncEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.URL

/**
 * Shared calibration that tests save and then compare with assertEquals after a round trip, so it
 * relies on CalibrationProfile equality.
 */
val fitProfile = CalibrationProfile(80, false, true, true, true, emptyList(), 1_000L)

/**
 * The id is empty, so the preset is meant to be passed to create, or given an id with copy, before
 * it is used.
 */
fun draft(name: String = "Mine") = FilterPreset("", name, Daltonizer.Deficiency.DEUTAN, 70, FilterSource.MANUAL, 0L)

/**
 * Both outcomes become one String, "saved" or "error: …", so a test checks success with a single
 * assertEquals.
 */
fun saveCalibration(profile: CalibrationProfile = fitProfile) = await<String> { done ->
    UserDataRepository.saveCalibration(context(), profile, object : UserDataRepository.WriteCallback {
        override fun onSaved() = done("saved")
        override fun onError(message: String) = done("error: $message")
    })
}

/**
 * Yields UserData on success or the error message as a String, hence Any: callers cast, so a
 * failed fetch shows up as a ClassCastException rather than a wrong value.
 */
fun fetchUserData() = await<Any> { done ->
    UserDataRepository.fetch(context(), object : UserDataRepository.FetchCallback {
        override fun onLoaded(data: UserDataRepository.UserData) = done(data)
        override fun onError(message: String) = done(message)
    })
}

fun fetchFilters() = await<Any> { done ->
    FilterPresetRepository.fetch(context(), object : FilterPresetRepository.LoadCallback {
        override fun onLoaded(collection: FilterCollection) = done(collection)
        override fun onError(message: String) = done(message)
    })
}

/** The account's baselines on the server; none when the fetch fails. */
fun fetchBaselines() = await<List<FilterPreset>> { done ->
    FilterPresetRepository.fetchBaselines(context(), object : FilterPresetRepository.BaselinesCallback {
        override fun onLoaded(baselines: List<FilterPreset>) = done(baselines)
        // Mapping errors to an empty list lets pollers such as idleUntil {
        // fetchBaselines().isNotEmpty() } simply retry while the server cannot answer.
        override fun onError(message: String) = done(emptyList())
    })
}

/**
 * The lambda starts the repository call with the callback it is given, so one helper serves create
 * and update; the result is the FilterPreset or an "error: …" String.
 */
fun presetCall(call: (FilterPresetRepository.PresetCallback) -> Unit) = await<Any> { done ->
    call(object : FilterPresetRepository.PresetCallback {
        override fun onResult(preset: FilterPreset) = done(preset)
        override fun onError(message: String) = done("error: $message")
    })
}

/**
 * Same pattern for calls that only report success or failure.
 */
fun writeCall(call: (FilterPresetRepository.WriteCallback) -> Unit) = await<String> { done ->
    call(object : FilterPresetRepository.WriteCallback {
        override fun onSaved() = done("saved")
        override fun onError(message: String) = done("error: $message")
    })
}

/**
 * Starts one drain and then waits until every queued op has gone, whether it was sent or dropped.
 */
fun syncAndWait() {
    SyncEngine.syncNow(context())
    idleUntil { PendingQueue.operations(context()).isEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class DataLayerJobsTest {
    /**
     * Order 0 makes the backend the outer rule, so it is already running when the compose rule
     * starts and is shut down after it.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A first onCreate with the server down must not fail; a second one after backend.start must
     * replay both the queued calibration and the eye test whose baseline generation failed.
     */
    @Test fun launchReplaysTheQueueAndStaysUpWithTheServerDown() {
        signIn()
        backend.stop()
        (context() as VisuAllApp).onCreate()
        assertEquals(0, PendingQueue.pendingCount.intValue)
        assertEquals("saved", saveCalibration())
        assertEquals(1, PendingQueue.pendingCount.intValue)
        // The eye test was saved, but its baseline generation fails: it is kept for the next sync.
        BaselineGeneration.sync(context(), isolated { EyeTestEngine().run(mapOf(ConeType.Protan to 87)) })
        idleUntil { OfflineStore.loadFailedBaselineEyeTest(context()) != null }

        backend.start()
        (context() as VisuAllApp).onCreate()
        idleUntil { PendingQueue.pendingCount.intValue == 0 && OfflineStore.loadFailedBaselineEyeTest(context()) == null }
        // Removing the local cache means the fetches below can only be answered by the server, so
        // they prove the replay reached it.
        File(context().filesDir, "offline-cache").deleteRecursively()
        assertEquals(fitProfile, (fetchUserData() as UserDataRepository.UserData).calibration)
        assertEquals(listOf("Protan baseline"), fetchBaselines().map { it.name })
    }

    /**
     * A calibration saved online must read back as done from the server, and the Home screen must
     * then show exactly one "Done" label.
     */
    @Test fun savedScreenCheckComesBackAfterRestartAndHomeMarksItDone() {
        signIn()
        assertEquals("saved", saveCalibration())
        File(context().filesDir, "offline-cache").deleteRecursively()
        val data = fetchUserData() as UserDataRepository.UserData
        assertEquals(fitProfile, data.calibration)
        assertTrue(data.calibrationDone)

        ActivityScenario.launch(HomeActivity::class.java).use {
            compose.waitUntil(10_000) {
                // Letting queued work run on each poll gives the activity's own fetch a chance to
                // finish before the node count is checked.
                idleUntil { true }
                compose.onAllNodesWithText("Done").fetchSemanticsNodes().size == 1
            }
        }
    }

    /**
     * While offline, create returns a preset with a local id and reads come from the local copy;
     * the queue keeps the writes in the order they were made.
     */
    @Test fun offlineWritesAreKeptQueuedAndReplayed() {
        signIn()
        backend.stop()
        assertEquals("saved", saveCalibration())
        val local = presetCall { FilterPresetRepository.create(context(), draft(), it) } as FilterPreset
        assertTrue(PendingQueue.isLocalId(local.id))
        assertEquals(fitProfile, (fetchUserData() as UserDataRepository.UserData).calibration)
        assertEquals(listOf(local.id), (fetchFilters() as FilterCollection).presets.map { it.id })
        assertEquals(listOf(PendingOp.Type.SAVE_CALIBRATION, PendingOp.Type.CREATE_PRESET),
            PendingQueue.operations(context()).map { it.type })

        backend.start()
        syncAndWait()
        File(context().filesDir, "offline-cache").deleteRecursively()
        assertEquals(fitProfile, (fetchUserData() as UserDataRepository.UserData).calibration)
        val server = fetchFilters() as FilterCollection
        assertEquals(listOf("Mine"), server.presets.map { it.name })
        // After the drain the server's only preset must carry a server id, not the local one.
        assertFalse(PendingQueue.isLocalId(server.presets.single().id))
    }

    /**
     * All calls here run with the backend up, so ids are server ids at once; the update's result
     * is checked only through the severity the server reports.
     */
    @Test fun presetsAreCreatedUpdatedSelectedAndDeletedOnTheServer() {
        signIn()
        val a = presetCall { FilterPresetRepository.create(context(), draft("A"), it) } as FilterPreset
        val b = presetCall { FilterPresetRepository.create(context(), draft("B"), it) } as FilterPreset
        assertFalse(PendingQueue.isLocalId(a.id))
        presetCall { FilterPresetRepository.update(context(), b.copy(severityPct = 40), it) }
        assertEquals("saved", writeCall { FilterPresetRepository.saveSelection(context(), b.id, true, it) })
        var server = fetchFilters() as FilterCollection
        assertEquals(b.id, server.activeId)
        assertTrue(server.enabled)
        assertEquals(40, server.activePreset?.severityPct)

        assertEquals("saved", writeCall { FilterPresetRepository.delete(context(), b.id, it) })
        server = fetchFilters() as FilterCollection
        assertEquals(listOf(a.id), server.presets.map { it.id })
    }

    /**
     * The edit names the local id; it must still reach the server after the create it depends on,
     * ending as a single preset named "Renamed".
     */
    @Test fun anEditMadeWhileItsCreateIsOnTheWayIsSentAfterIt() {
        signIn()
        backend.stop()
        val local = presetCall { FilterPresetRepository.create(context(), draft(), it) } as FilterPreset
        assertEquals("saved", saveCalibration())
        backend.start()
        SyncEngine.syncNow(context())
        // The create's answer waits for the main looper; the edit of the local preset is queued at once.
        presetCall { FilterPresetRepository.update(context(), local.copy(name = "Renamed"), it) }
        idleUntil { PendingQueue.operations(context()).isEmpty() }
        File(context().filesDir, "offline-cache").deleteRecursively()
        assertEquals(listOf("Renamed"), (fetchFilters() as FilterCollection).presets.map { it.name })
        assertEquals(fitProfile, (fetchUserData() as UserDataRepository.UserData).calibration)
    }

    /**
     * The eye test is stored on the server but its answer is never handled, so its baselines must
     * be generated at the next sync.
     */
    @Test fun anEyeTestSavedBeforeTheDrainBrokeOffGetsItsBaselinesAtTheNextSync() {
        signIn()
        backend.stop()
        assertEquals("saved", await<String> { done ->
            UserDataRepository.saveEyeTestResult(context(), isolated { EyeTestEngine().run(mapOf(ConeType.Protan to 87)) },
                object : UserDataRepository.WriteCallback {
                    override fun onSaved() = done("saved")
                    override fun onError(message: String) = done("error: $message")
                })
        })
        assertEquals("saved", saveCalibration())
        backend.start()
        val live = prefs().getString("apiBaseUrl", null)
        SyncEngine.syncNow(context())
        // The server saves the eye test; before its answer is handled it goes out of reach, so the
        // screen check after it fails and the drain stops.
        val end = System.currentTimeMillis() + 15_000
        // Polls the server directly over HTTP, outside the repositories, until the eye test has
        // reached it.
        while (!URL("$live/api/user-data/ada@example.org").readText().contains("Protan")) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
        // The port of a socket that was just closed has nothing listening, so the next request
        // fails at transport level and the drain stops.
        prefs().edit().putString("apiBaseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}").commit()
        // The eye-test op has left the queue and only the calibration stays, showing that the
        // drain stopped after it.
        idleUntil { PendingQueue.operations(context()).map { it.type } == listOf(PendingOp.Type.SAVE_CALIBRATION) }
        prefs().edit().putString("apiBaseUrl", live).commit()
        // syncNow runs on every poll because the drain that stopped does not restart on its own.
        idleUntil { SyncEngine.syncNow(context()); PendingQueue.operations(context()).isEmpty() }
        idleUntil { fetchBaselines().isNotEmpty() }
        assertEquals(listOf("Protan baseline"), fetchBaselines().map { it.name })
    }

    /**
     * The update folds into the queued create, so only the create and the selection remain, which
     * gives the count of 2.
     */
    @Test fun presetMadeOfflineGetsItsServerIdAfterSync() {
        signIn()
        backend.stop()
        val local = presetCall { FilterPresetRepository.create(context(), draft(), it) } as FilterPreset
        presetCall { FilterPresetRepository.update(context(), local.copy(name = "Renamed"), it) }
        writeCall { FilterPresetRepository.saveSelection(context(), local.id, true, it) }
        assertEquals(2, PendingQueue.operations(context()).size)

        backend.start()
        syncAndWait()
        // The local mirror's preset and its active selection must both now carry the server id in
        // place of the local one.
        val mirrored = OfflineStore.loadFilters(context())!!
        val id = mirrored.presets.single().id
        assertFalse(PendingQueue.isLocalId(id))
        assertEquals(id, mirrored.activeId)
        val server = fetchFilters() as FilterCollection
        assertEquals(id, server.activeId)
        assertEquals("Renamed", server.activePreset?.name)
    }
}
