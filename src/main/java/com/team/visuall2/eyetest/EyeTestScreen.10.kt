package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Palette for the eye test screens; falls back to the light palette when none is provided.
private val LocalEyePalette = compositionLocalOf { LightPalette }

// 3x3 grid of digit buttons (1-9) that reports the picked digit.
@Composable
private fun NumberPad(onSelect: (Int) -> Unit) {
    // Labels take their color from the provided palette, or the light palette when none is
    // provided.
    val palette = LocalEyePalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth()) {
        (0..2).forEach { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()) {
                (0..2).forEach { c ->
                    val n = r * 3 + c + 1
                    // Digits run row by row as r * 3 + c + 1, so row 1, column 2 gives 6. Equal
                    // weights split each row into thirds, each button's height is its width
                    // divided by 1.8, and 50 percent corners make its ends fully round.
                    OutlinedButton(
                        onClick = { onSelect(n) },
                        modifier = Modifier.weight(1f).aspectRatio(1.8f),
                        shape = RoundedCornerShape(50)
                    ) { Text(n.toString(), color = palette.textPrimary, fontSize = 18.sp) }
                }
            }
        }
    }
}
