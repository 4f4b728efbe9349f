/*
 * Lets a preset list pass a chosen id to selectPreset along with the active-id state and context.
 */
package com.team.visuall2.filter

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PresetSelectHandler(
    private val activeId: MutableState<String>,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(id: String) = selectPreset(activeId, context, id)
}
