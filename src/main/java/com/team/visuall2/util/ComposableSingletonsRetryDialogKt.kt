package com.team.visuall2.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of the retry dialog's buttons.
 */
object ComposableSingletonsRetryDialogKt {
    /**
     * Labels for the dialogs' buttons; this label and confirmDialogCancelLabel both show Cancel.
     */
    internal val retryDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val confirmDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
