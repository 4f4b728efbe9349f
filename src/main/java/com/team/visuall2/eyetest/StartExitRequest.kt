/*
 * Bundles requestExit's three arguments into a callback of type () -> Unit.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState

internal class StartExitRequest(
    private val inProgress: Boolean,
    private val onCancel: () -> Unit,
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured values; inProgress is never re-read.
        requestExit(inProgress, onCancel, showExitConfirm)
    }
}
