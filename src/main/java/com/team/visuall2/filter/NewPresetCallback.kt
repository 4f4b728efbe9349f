/*
 * Handles the repository's reply to creating a preset: a result is appended and made active, an
 * error shows its message, and both clear busy.
 */
package com.team.visuall2.filter

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.team.visuall2.api.FilterPresetRepository

/** Adds a created preset to the list, makes it active and persists the selection. */
class NewPresetCallback(
    private val presets: SnapshotStateList<FilterPreset>,
    private val busy: MutableState<Boolean>,
    private val activeId: MutableState<String>,
    private val context: Context
) : FilterPresetRepository.PresetCallback {
    override fun onResult(preset: FilterPreset) {
        busy.value = false
        presets.add(preset)
        activeId.value = preset.id
        // The trailing lambda is empty, so nothing runs after the selection is persisted.
        persistSelection(context, preset.id, null) {}
    }

    override fun onError(message: String) {
        busy.value = false
        toast(context, message)
    }

    /**
     * This override does not clear busy itself; it defers to the interface's default.
     */
    override fun onTransportError(message: String) = super.onTransportError(message)
}
