/*
 * Checks the rules the pending queue uses to merge, cancel and remap ops, how the sync engine
 * treats transport errors and server rejections, that the offline cache is kept per account, and
 * that the colour-correction matrices work. The queue tests only enqueue and read back, with no
 * server, so they show how each new op changes what is already queued. The sync and store tests
 * use the shared helpers and the Backend rule. The Daltonizer tests compare RGB triples by
 * distance rather than by exact values.
 */
package com.team.visuall2

import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingOp
import com.team.visuall2.offline.PendingQueue
import com.team.visuall2.offline.SyncEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PendingQueueTest {
    /**
     * A getter, so each use calls context() again rather than keeping a value captured when the
     * test class was built.
     */
    private val ctx get() = context()

    /**
     * An update of a preset whose create is still queued replaces the create's preset, leaving one
     * op named "B"; deleting that local id then cancels the create entirely, so nothing is left to
     * send.
     */
    @Test fun editsFoldIntoAnOfflineCreateAndItsDeleteLeavesNothing() {
        signIn()
        val local = draft().copy(id = PendingQueue.newLocalId())
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.CREATE_PRESET, preset = local))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.UPDATE_PRESET, preset = local.copy(name = "B")))
        assertEquals(listOf("B"), PendingQueue.operations(ctx).map { it.preset?.name })
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.DELETE_PRESET, presetId = local.id))
        assertEquals(0, PendingQueue.pendingCount.intValue)
    }

    /**
     * The two selections merge into one op that keeps "local-1" from the first and enabled=false
     * from the second; remap then rewrites "local-1" to "srv-9" in both the selection and the
     * delete.
     */
    @Test fun selectionsMergeAndRemapRewritesLocalIds() {
        signIn()
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.SAVE_SELECTION, activeId = "local-1", enabled = true))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.SAVE_SELECTION, enabled = false))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.DELETE_PRESET, presetId = "local-1"))
        PendingQueue.remap(ctx, "local-1", "srv-9")
        val ops = PendingQueue.operations(ctx)
        assertEquals(listOf("srv-9" to false), ops.filter { it.type == PendingOp.Type.SAVE_SELECTION }.map { it.activeId to it.enabled })
        assertEquals("srv-9", ops.single { it.type == PendingOp.Type.DELETE_PRESET }.presetId)
    }

    /**
     * Delete-all drops the queued create and selection it makes pointless, but leaves the
     * calibration, which is not a preset write, in its place.
     */
    @Test fun deleteAllSupersedesQueuedPresetWrites() {
        signIn()
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.CREATE_PRESET, preset = draft().copy(id = PendingQueue.newLocalId())))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.SAVE_SELECTION, enabled = true))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.SAVE_CALIBRATION, calibration = fitProfile))
        PendingQueue.enqueue(ctx, PendingOp(PendingOp.Type.DELETE_ALL_PRESETS))
        assertEquals(listOf(PendingOp.Type.SAVE_CALIBRATION, PendingOp.Type.DELETE_ALL_PRESETS),
            PendingQueue.operations(ctx).map { it.type })
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    @get:Rule val backend = Backend()

    /**
     * With the server down, the drain gets half a second to run; both ops must still be queued
     * afterwards.
     */
    @Test fun aTransportErrorStopsTheDrainAndKeepsTheOps() {
        signIn()
        backend.stop()
        saveCalibration()
        PendingQueue.enqueue(context(), PendingOp(PendingOp.Type.DELETE_ALL_PRESETS))
        SyncEngine.syncNow(context())
        val until = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > until }
        assertEquals(2, PendingQueue.operations(context()).size)
        // The stopped drain left the engine free: once the server is back a new sync drains all.
        backend.start()
        syncAndWait()
        assertEquals(fitProfile, (fetchUserData() as com.team.visuall2.api.UserDataRepository.UserData).calibration)
    }

    /**
     * A rejected op must not block the queue: the calibration behind it still reaches the server.
     */
    @Test fun aServerRejectionDropsTheOpAndGoesOn() {
        signIn()
        // The server knows no preset with this id: it answers 404 and the op is dropped.
        PendingQueue.enqueue(context(), PendingOp(PendingOp.Type.UPDATE_PRESET, preset = draft().copy(id = "missing")))
        PendingQueue.enqueue(context(), PendingOp(PendingOp.Type.SAVE_CALIBRATION, calibration = fitProfile))
        syncAndWait()
        assertEquals(fitProfile, (fetchUserData() as com.team.visuall2.api.UserDataRepository.UserData).calibration)
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    /**
     * Before any sign-in a save leaves nothing to load; after signing in, one account's presets
     * are not visible to another.
     */
    @Test fun eachAccountHasItsOwnCacheAndSignedOutWritesNothing() {
        OfflineStore.saveFilters(context(), FilterCollection(listOf(draft("none"))))
        assertNull(OfflineStore.loadFilters(context()))

        signIn("a@example.org")
        OfflineStore.saveFilters(context(), FilterCollection(listOf(draft("A").copy(id = "a"))))
        signIn("b@example.org")
        assertNull(OfflineStore.loadFilters(context()))
        signIn("a@example.org")
        val loaded = OfflineStore.loadFilters(context())!!
        assertEquals("a", loaded.activeId) // normalised: the first preset is active
    }
}

@RunWith(RobolectricTestRunner::class)
class DaltonizerTest {
    private fun close(a: Triple<Int, Int, Int>, b: Triple<Int, Int, Int>, tol: Int) =
        abs(a.first - b.first) <= tol && abs(a.second - b.second) <= tol && abs(a.third - b.third) <= tol

    /**
     * Sum of per-channel differences; for the red and green below it is 80 + 35 + 0 = 115.
     */
    private fun distance(a: Triple<Int, Int, Int>, b: Triple<Int, Int, Int>) =
        abs(a.first - b.first) + abs(a.second - b.second) + abs(a.third - b.third)

    /**
     * Severity 0 must give the identity matrix for every deficiency, as must NONE at full
     * severity, and simulating NONE must return the colour unchanged.
     */
    @Test fun noneOrZeroIsIdentity() {
        val identity = android.graphics.ColorMatrix().array.toList()
        for (d in Daltonizer.Deficiency.values()) {
            assertEquals(identity, Daltonizer.buildCorrectionMatrix(d, 0f).array.toList())
        }
        assertEquals(identity, Daltonizer.buildCorrectionMatrix(Daltonizer.Deficiency.NONE, 1f).array.toList())
        assertEquals(Triple(200, 40, 90), Daltonizer.simulate(Daltonizer.Deficiency.NONE, 1f, 200, 40, 90))
    }

    @Test fun confusionColoursLookAlikeToADichromatAndCorrectionSeparatesThem() {
        // Red and green of about the same lightness: a protanope sees them nearly alike.
        val red = Triple(200, 90, 40)
        val green = Triple(120, 125, 40)
        val p = Daltonizer.Deficiency.PROTAN
        val seenRed = Daltonizer.simulate(p, 1f, red.first, red.second, red.third)
        val seenGreen = Daltonizer.simulate(p, 1f, green.first, green.second, green.third)
        // Integer division halves 115 to 57, so the simulated pair must differ by less than 57.
        assertTrue("$seenRed vs $seenGreen", distance(seenRed, seenGreen) < distance(red, green) / 2)

        fun corrected(c: Triple<Int, Int, Int>): Triple<Int, Int, Int> {
            val m = Daltonizer.buildCorrectionMatrix(p, 1f).array
            // Row i of the 4×5 ColorMatrix: entries i*5 to i*5+2 scale R, G and B and i*5+4 is the
            // offset; the alpha column i*5+3 is skipped, and the sum is truncated and clamped to
            // 0..255.
            fun row(i: Int) = (m[i * 5] * c.first + m[i * 5 + 1] * c.second + m[i * 5 + 2] * c.third + m[i * 5 + 4]).toInt().coerceIn(0, 255)
            return Triple(row(0), row(1), row(2))
        }
        // Correction comes first and protan simulation second, so the check is whether the
        // corrected pair looks further apart to a protanope than the uncorrected pair did.
        val fixedRed = corrected(red).let { Daltonizer.simulate(p, 1f, it.first, it.second, it.third) }
        val fixedGreen = corrected(green).let { Daltonizer.simulate(p, 1f, it.first, it.second, it.third) }
        assertTrue(distance(fixedRed, fixedGreen) > distance(seenRed, seenGreen))
    }
}
