/*
 * Holds requestExit's arguments so the call can be passed as a plain () -> Unit.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState

internal class MainExitRequest(
    private val inProgress: Boolean,
    private val onCancel: () -> Unit,
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Repeated calls reuse the captured inProgress value, not a fresh one.
        requestExit(inProgress, onCancel, showExitConfirm)
    }
}
