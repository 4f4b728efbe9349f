package com.team.visuall2

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Wraps context and state so loading can be passed as a no-argument callback.
 */
private class EyeTestHistoryLoadAction(
    private val context: Context,
    private val state: MutableState<LoadState>,
) : () -> Unit {
    override fun invoke() {
        `EyeTestHistoryScreen$load`(context, state)
    }
}
