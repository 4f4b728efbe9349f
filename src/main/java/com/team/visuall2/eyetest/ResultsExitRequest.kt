/*
 * Turns requestExit and its three arguments into a no-argument callback.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState

internal class ResultsExitRequest(
    private val inProgress: Boolean,
    private val onCancel: () -> Unit,
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // inProgress is fixed when this is built; showExitConfirm stays shared state.
        requestExit(inProgress, onCancel, showExitConfirm)
    }
}
