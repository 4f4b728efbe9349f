/*
 * Adapts requestExit into a callable object that holds its three arguments.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState

internal class ScreeningExitRequest(
    private val inProgress: Boolean,
    private val onCancel: () -> Unit,
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // inProgress is a snapshot taken at construction; showExitConfirm is a live state holder.
        requestExit(inProgress, onCancel, showExitConfirm)
    }
}
