/*
 * Keeps two composable lambdas in one object so the same instances are reused: a ColumnScope block
 * drawing nothing and a RowScope block drawing a small white spinner.
 */
package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both fields are vars, so any code in the module can swap them.
 */
internal object ComposableSingletonsEyeTestScreenKt {
    // Empty column content
    internal var emptyColumnContent: @Composable ColumnScope.() -> Unit = {
    }

    // Small white spinner shown inside a button while work is in progress
    internal var buttonSpinner: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    }
}
