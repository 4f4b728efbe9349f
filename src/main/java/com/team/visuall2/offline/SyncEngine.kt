package com.team.visuall2.offline

import android.content.Context

import com.team.visuall2.api.BaselineGeneration
import com.team.visuall2.api.EyeTestHistoryRepository
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset

/**
 * Replays the [PendingQueue] in order once the network returns.
 *
 * - Ops are replayed strictly in enqueue order, one at a time.
 * - An op leaves the queue only once the server has answered it (saved or rejected).
 * - A [PendingOp.Type.RECORD_HISTORY] op that the server saves also has its entry removed from
 *   the local "pending" history.
 * - A transport failure stops the drain WITHOUT dequeuing, so the op retries on the next sync.
 *   A server rejection dequeues the op.
 * - Running it with the queue already empty only refreshes the read caches.
 *
 * After a drain the read caches are re-fetched to keep [OfflineStore] fresh.
 */
object SyncEngine {

    /**
     * Stays true from syncNow until the queue empties or a transport failure occurs, so repeated
     * triggers cannot start a second drain alongside the first.
     */
    private var isSyncing = false
    /** The eye test to regenerate baselines for once the drain completes. */
    private var syncedEyeTest: EyeTestPhase.Results? = null

    fun syncNow(context: Context) {
        if (isSyncing) return
        isSyncing = true
        // Eye tests saved in this drain lead to baseline regeneration, else one kept for a retry.
        syncedEyeTest = null
        replayNext(context.applicationContext)
    }

    private fun replayNext(context: Context) {
        // The head is re-read from storage on every step, so ops enqueued during a drain are
        // replayed in the same pass.
        val op = PendingQueue.operations(context).firstOrNull()
        if (op == null) {
            isSyncing = false
            // Caches are fetched only after the whole queue has drained, so the server state they
            // read already includes every replayed write.
            refreshCaches(context)
            return
        }
        // The next op is started only from this callback, so at most one request is in flight.
        PendingQueue.inFlight = op
        perform(context, op) { transportFailure ->
            PendingQueue.inFlight = null
            if (transportFailure) {
                // Still offline: leave the op queued for the next trigger. An eye test the server
                // already saved in this drain keeps its baselines waiting for the next sync.
                isSyncing = false
                syncedEyeTest?.let { OfflineStore.saveFailedBaselineEyeTest(context, it) }
            } else {
                // Reached the server — the op is resolved (confirmed, or the server rejected it).
                // Must dequeue before recursing, or replayNext would read the same head op again
                // and resend it. PendingQueue.enqueue leaves the op in flight at the head as it is.
                PendingQueue.removeFirst(context)
                replayNext(context)
            }
        }
    }

    /**
     * Replays one op and invokes [done] exactly once: `true` on a transport failure (op kept for
     * retry), `false` once the server has acknowledged or rejected it, or when the op carries no
     * payload. A history op the server saves also has its entry cleared from the local pending
     * history.
     */
    private fun perform(context: Context, op: PendingOp, done: (transportFailure: Boolean) -> Unit) {
        // A server rejection counts as resolved, like a save, so one permanently rejected op
        // cannot block every op queued behind it.
        val writeAck = object : UserDataRepository.WriteCallback {
            override fun onSaved() = done(false)
            override fun onError(message: String) = done(false)
            override fun onTransportError(message: String) = done(true)
        }
        when (op.type) {
            PendingOp.Type.SAVE_CALIBRATION ->
                op.calibration?.let { UserDataRepository.pushCalibration(context, it, writeAck) } ?: done(false)
            PendingOp.Type.RESET_CALIBRATION ->
                UserDataRepository.pushResetCalibration(context, writeAck)
            PendingOp.Type.SAVE_EYE_TEST ->
                op.eyeTest?.let { eyeTest ->
                    UserDataRepository.pushEyeTest(context, eyeTest, object : UserDataRepository.WriteCallback {
                        // Remember a saved eye test; its baselines regenerate once the whole drain completes.
                        override fun onSaved() { syncedEyeTest = eyeTest; done(false) }
                        override fun onError(message: String) = done(false)
                        override fun onTransportError(message: String) = done(true)
                    })
                } ?: done(false)
            PendingOp.Type.DELETE_EYE_TEST ->
                UserDataRepository.pushDeleteEyeTest(context, writeAck)

            PendingOp.Type.CREATE_PRESET -> {
                // The return exits perform, so done(false) here is the only callback and a preset
                // op with no payload is dropped.
                val local = op.preset ?: run { done(false); return }
                FilterPresetRepository.pushCreate(context, local, object : FilterPresetRepository.PresetCallback {
                    override fun onResult(preset: FilterPreset) {
                        // Reconcile the optimistic offline id with the server-assigned one.
                        PendingQueue.remap(context, local.id, preset.id)
                        // Swap the optimistic preset for the server's copy. If it was active, move
                        // activeId to the new id too, e.g. activeId equal to local.id becomes
                        // preset.id.
                        OfflineStore.updateFilters(context) { cached ->
                            cached.copy(
                                presets = cached.presets.map { if (it.id == local.id) preset else it },
                                activeId = if (cached.activeId == local.id) preset.id else cached.activeId,
                            )
                        }
                        done(false)
                    }
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
            }
            PendingOp.Type.UPDATE_PRESET -> {
                val preset = op.preset ?: run { done(false); return }
                FilterPresetRepository.pushUpdate(context, preset, object : FilterPresetRepository.PresetCallback {
                    override fun onResult(preset: FilterPreset) = done(false)
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
            }
            PendingOp.Type.DELETE_PRESET ->
                op.presetId?.let {
                    FilterPresetRepository.pushDelete(context, it, object : FilterPresetRepository.WriteCallback {
                        override fun onSaved() = done(false)
                        override fun onError(message: String) = done(false)
                        override fun onTransportError(message: String) = done(true)
                    })
                } ?: done(false)
            PendingOp.Type.CLEAR_BASELINES ->
                FilterPresetRepository.pushClearBaselines(context, object : FilterPresetRepository.WriteCallback {
                    override fun onSaved() = done(false)
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
            PendingOp.Type.DELETE_ALL_PRESETS ->
                FilterPresetRepository.pushDeleteAll(context, object : FilterPresetRepository.WriteCallback {
                    override fun onSaved() = done(false)
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
            PendingOp.Type.SAVE_SELECTION ->
                FilterPresetRepository.pushSelection(context, op.activeId, op.enabled,
                    object : FilterPresetRepository.WriteCallback {
                        override fun onSaved() = done(false)
                        override fun onError(message: String) = done(false)
                        override fun onTransportError(message: String) = done(true)
                    })
            PendingOp.Type.RECORD_HISTORY -> {
                // Remove the entry from the local pending history once the server has saved it;
                // keep it (and retry) on a transport failure.
                val entry = op.historyEntry ?: run { done(false); return }
                EyeTestHistoryRepository.push(context, entry, object : EyeTestHistoryRepository.WriteCallback {
                    override fun onSaved() {
                        // The entry is cleared only on onSaved. A rejected entry is still dequeued
                        // but stays in the local pending history.
                        OfflineStore.updateHistory(context) { cached ->
                            cached.copy(pending = cached.pending.filterNot { it.id == entry.id })
                        }
                        done(false)
                    }
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
            }
            PendingOp.Type.DELETE_HISTORY_THIS_DEVICE ->
                EyeTestHistoryRepository.pushDeleteForThisDevice(context, object : EyeTestHistoryRepository.WriteCallback {
                    override fun onSaved() = done(false)
                    override fun onError(message: String) = done(false)
                    override fun onTransportError(message: String) = done(true)
                })
        }
    }

    private fun refreshCaches(context: Context) {
        // The results are not used here. The fetches exist to refresh the read caches.
        UserDataRepository.fetch(context, object : UserDataRepository.FetchCallback {
            override fun onLoaded(data: UserDataRepository.UserData) {}
            override fun onError(message: String) {}
        })
        FilterPresetRepository.fetch(context, object : FilterPresetRepository.LoadCallback {
            override fun onLoaded(collection: FilterCollection) {}
            override fun onError(message: String) {}
        })
        // Regenerate the device-current baselines from the eye test pushed during the drain, or
        // retry the one kept after a failed generation.
        (syncedEyeTest ?: OfflineStore.loadFailedBaselineEyeTest(context))?.let { syncedEyeTest = null; BaselineGeneration.sync(context, it) }
    }
}
