/*
 * Describes one change made offline; OfflineStore keeps a list of these as JSON in
 * pending-ops.json through saveOps and loadOps, and every payload field defaults to null, so an op
 * holds only the fields its creator sets.
 */
package com.team.visuall2.offline

import com.team.visuall2.api.EyeTestHistoryEntry
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterPreset

/**
 * One mutation queued while offline.
 */
data class PendingOp(
    val type: Type,
    val calibration: CalibrationProfile? = null,
    val eyeTest: EyeTestPhase.Results? = null,
    val preset: FilterPreset? = null,
    val presetId: String? = null,
    val activeId: String? = null,
    val enabled: Boolean? = null,
    val historyEntry: EyeTestHistoryEntry? = null
) {
    /**
     * Gson stores these constants by name, so renaming or removing one changes how ops already
     * saved in pending-ops.json are read back.
     */
    enum class Type {
        SAVE_CALIBRATION,
        RESET_CALIBRATION,
        SAVE_EYE_TEST,
        DELETE_EYE_TEST,
        CREATE_PRESET,
        UPDATE_PRESET,
        DELETE_PRESET,
        DELETE_ALL_PRESETS,
        SAVE_SELECTION,
        RECORD_HISTORY,
        DELETE_HISTORY_THIS_DEVICE,
        CLEAR_BASELINES
    }
}
