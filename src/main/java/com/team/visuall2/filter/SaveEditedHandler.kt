/*
 * Binds the context, busy flag, preset list and editing id, so an editor's save callback only
 * supplies the edited preset to saveEdited.
 */
package com.team.visuall2.filter

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SaveEditedHandler(
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val presets: SnapshotStateList<FilterPreset>,
    private val editingId: MutableState<String>
) : (FilterPreset) -> Unit {
    override fun invoke(preset: FilterPreset) = saveEdited(context, busy, presets, editingId, preset)
}
