package com.team.visuall2.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of the retry dialog's buttons.
 */
object ComposableSingletonsRetryDialogKt {
    /**
     * Labels for the retry dialog's buttons; this lambda and the last one both show Cancel.
     */
    internal val `lambda$_632765520`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$720138635`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val `lambda$_372496567`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
