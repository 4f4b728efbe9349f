package com.team.visuall2.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable lambdas of the feature tour.
 */
object ComposableSingletonsFeatureTourKt {
    /** Label of the tour's Skip button. */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text("Skip", color = Color(0xFF888888))
    }
}
