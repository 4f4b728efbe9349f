/*
 * Binds a context and load state into a reusable no-argument loader for the history screen.
 */
package com.team.visuall2

import android.content.Context
import androidx.compose.runtime.MutableState

internal class EyeTestHistoryLoadAction(
    private val context: Context,
    private val state: MutableState<LoadState>,
) : () -> Unit {
    override fun invoke() {
        loadEyeTestHistory(context, state)
    }
}
