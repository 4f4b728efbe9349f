package com.team.visuall2.offline

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.util.UUID

// The offline write queue: a single FIFO of settings operations that failed while
// offline. Operations are persisted through OfflineStore, and enqueue()
// collapses/rewrites them so the queue only ever holds what the server still needs
// to be told.
object PendingQueue {

    private const val LOCAL_ID_PREFIX = "local-"

    // Count of queued operations.
    val pendingCount: MutableIntState = mutableIntStateOf(0)

    // The head op that SyncEngine is replaying. enqueue() leaves it as it is and applies its rules
    // to the ops behind it, so the op that the server answers is still the head.
    var inFlight: PendingOp? = null

    // Ids minted for presets created offline carry this prefix so sync knows which
    // ids must be remapped to the server-assigned id before they go out.
    fun newLocalId(): String = LOCAL_ID_PREFIX + UUID.randomUUID()

    fun isLocalId(id: String): Boolean = id.startsWith(LOCAL_ID_PREFIX)

    fun operations(context: Context): List<PendingOp> = OfflineStore.loadOps(context)

    fun refreshCount(context: Context) {
        pendingCount.intValue = operations(context).size
    }

    private fun persist(context: Context, ops: List<PendingOp>) {
        OfflineStore.saveOps(context, ops)
        pendingCount.intValue = ops.size
    }

    /**
     * On an empty queue this persists an empty list.
     */
    fun removeFirst(context: Context) = persist(context, operations(context).drop(1))

    // Apply a new operation, mutating against the existing queue so the backlog only
    // ever holds the minimal set of writes still needed.
    fun enqueue(context: Context, op: PendingOp) {
        val queued = operations(context)
        val held = listOfNotNull(queued.firstOrNull()?.takeIf { it == inFlight })
        var ops = queued.drop(held.size)
        when (op.type) {
            PendingOp.Type.UPDATE_PRESET -> {
                // An update without a preset is dropped and nothing is queued.
                val preset = op.preset ?: return
                if (isLocalId(preset.id)) {
                    // A preset created offline: fold this edit into its create.
                    val hasCreate = ops.any {
                        it.type == PendingOp.Type.CREATE_PRESET && it.preset?.id == preset.id
                    }
                    if (hasCreate) {
                        ops = ops.map {
                            if (it.type == PendingOp.Type.CREATE_PRESET && it.preset?.id == preset.id) {
                                // The create keeps its place in the queue and now carries the
                                // latest edit, so one create goes out with the final state.
                                it.copy(preset = preset)
                            } else {
                                it
                            }
                        }
                        persist(context, held + ops)
                        return
                    }
                }
                // For a server-known preset only the newest update survives, and it moves to the
                // tail via the append below.
                ops = ops.filter { !(it.type == PendingOp.Type.UPDATE_PRESET && it.preset?.id == preset.id) }
            }

            PendingOp.Type.DELETE_PRESET -> {
                val id = op.presetId ?: return
                // Checked before the filter below, because that filter removes the create this
                // looks for.
                val onlyLocal = ops.any {
                    it.type == PendingOp.Type.CREATE_PRESET && it.preset?.id == id
                }
                // Erase every queued write for this preset; if it never reached the
                // server, abandon it locally with no delete to send.
                ops = ops.filter {
                    !((it.type == PendingOp.Type.CREATE_PRESET ||
                        it.type == PendingOp.Type.UPDATE_PRESET) && it.preset?.id == id)
                }
                if (onlyLocal) {
                    persist(context, held + ops)
                    return
                }
            }

            // A delete-all supersedes every queued preset write, any earlier delete-all and the
            // selection; only the new delete-all remains of these.
            PendingOp.Type.DELETE_ALL_PRESETS ->
                ops = ops.filter {
                    it.type !in listOf(
                        PendingOp.Type.CREATE_PRESET, PendingOp.Type.UPDATE_PRESET,
                        PendingOp.Type.DELETE_PRESET, PendingOp.Type.DELETE_ALL_PRESETS,
                        PendingOp.Type.SAVE_SELECTION,
                    )
                }

            PendingOp.Type.SAVE_SELECTION -> {
                val existing = ops.firstOrNull { it.type == PendingOp.Type.SAVE_SELECTION }
                if (existing != null) {
                    ops = ops.filter { it.type != PendingOp.Type.SAVE_SELECTION }
                    // Fields left null in the new op inherit the queued values; the merged op
                    // moves to the tail. For example, an existing activeId "a" with enabled true,
                    // plus a new op with enabled false, gives activeId "a" with enabled false.
                    ops = ops + op.copy(
                        activeId = op.activeId ?: existing.activeId,
                        enabled = op.enabled ?: existing.enabled,
                    )
                    persist(context, held + ops)
                    return
                }
            }

            // Last calibration write wins: a save and a reset replace each other.
            PendingOp.Type.SAVE_CALIBRATION, PendingOp.Type.RESET_CALIBRATION ->
                ops = ops.filter {
                    it.type != PendingOp.Type.SAVE_CALIBRATION && it.type != PendingOp.Type.RESET_CALIBRATION
                }
            PendingOp.Type.SAVE_EYE_TEST, PendingOp.Type.DELETE_EYE_TEST ->
                ops = ops.filter {
                    it.type != PendingOp.Type.SAVE_EYE_TEST && it.type != PendingOp.Type.DELETE_EYE_TEST
                }
            // Queued history records are discarded, since the delete would erase them anyway.
            PendingOp.Type.DELETE_HISTORY_THIS_DEVICE ->
                ops = ops.filter {
                    it.type != PendingOp.Type.RECORD_HISTORY && it.type != PendingOp.Type.DELETE_HISTORY_THIS_DEVICE
                }

            PendingOp.Type.CLEAR_BASELINES -> ops = ops.filter { it.type != PendingOp.Type.CLEAR_BASELINES }

            // Creates and history records are never collapsed; each one is appended.
            PendingOp.Type.RECORD_HISTORY, PendingOp.Type.CREATE_PRESET -> Unit
        }
        // Appending keeps FIFO order, so sync replays writes in the order they were made.
        persist(context, held + ops + op)
    }

    // Rewrite every queued op carrying the temporary local id so it targets the
    // server-assigned id instead.
    fun remap(context: Context, localId: String, serverId: String) {
        // Create ops are left with their local id; only updates, deletes and the selection are
        // rewritten.
        val ops = operations(context).map { op ->
            when {
                op.type == PendingOp.Type.UPDATE_PRESET && op.preset?.id == localId ->
                    op.copy(preset = op.preset.copy(id = serverId))
                op.type == PendingOp.Type.DELETE_PRESET && op.presetId == localId ->
                    op.copy(presetId = serverId)
                op.type == PendingOp.Type.SAVE_SELECTION && op.activeId == localId ->
                    op.copy(activeId = serverId)
                else -> op
            }
        }
        persist(context, ops)
    }
}
