/*
 * Holds two composable lambdas as properties of a single object, so every caller shares one
 * instance: a black grayscale preview area and a numbered intro checklist.
 */
package com.team.visuall2.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsCalibrationScreen {

    /**
     * The ColumnScope receiver is what allows weight(1f), so the box fills the column's remaining
     * height, on black with a 16dp inset.
     */
    internal val grayscaleContent: @Composable (ColumnScope.() -> Unit) = @Composable {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                GrayscaleBands(modifier = Modifier.fillMaxSize())
            }
        }

    /**
     * Bullets are literal strings, so reordering items means renumbering each one by hand.
     */
    internal val introChecklist: @Composable (ColumnScope.() -> Unit) = @Composable {
            ChecklistItem(bullet = "1.", text = "Check brightness and auto-brightness.")
            ChecklistItem(bullet = "2.", text = "Confirm all six contrast levels are visible in grayscale.")
            ChecklistItem(bullet = "3.", text = "Confirm primary colors render cleanly.")
        }
}
