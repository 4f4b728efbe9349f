package com.team.visuall2.eyetest

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.team.visuall2.util.AppTheme

// ── Palette ───────────────────────────────────────────────────────────────────

private val LocalEyePalette = compositionLocalOf { LightPalette }

private val Failure     = Color(0xFFE53935)

// Plate image (or a spinner while it loads) with an optional countdown bar below it.
@Composable
private fun ColumnScope.platePageContent(
    plateTimeoutMs: Long?,
    correctionEffect: RenderEffect?,
    colorFilter: ColorFilter?,
    correctionBitmap: MutableState<Bitmap?>,
    platePageRemainingMs: MutableState<Long>,
) {
    // weight(1f) gives the plate all leftover column height, which keeps the timer bar pinned
    // below it.
    Box(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentAlignment = Alignment.Center,
    ) {
        // The state is read once so the null check and the drawn image use the same bitmap.
        val bmp = correctionBitmap.value
        if (bmp == null) {
            CircularProgressIndicator(color = AppTheme.brand)
        } else {
            // A null correctionEffect or colorFilter leaves the plate drawn unaltered.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Color vision test plate",
                modifier = Modifier
                    .size(280.dp)
                    .graphicsLayer { renderEffect = correctionEffect },
                colorFilter = colorFilter,
            )
        }
    }
    // The countdown bar appears only when the plate has a timeout and its bitmap has loaded, so no
    // bar shows beside the spinner.
    if (plateTimeoutMs != null && correctionBitmap.value != null) {
        Spacer(Modifier.height(12.dp))
        TimerBar(platePageRemainingMs.value, plateTimeoutMs)
    }
}

@Composable
private fun TimerBar(remainingMs: Long, totalMs: Long) {
    val palette = LocalEyePalette.current
    // Share of time left, clamped to 0..1 so an overrun or an oversized remaining value still
    // draws a valid width. For example, 2500 of 5000 ms gives 0.5, a half-width bar.
    val fraction = (remainingMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
    // Bar turns to the failure colour during the last second
    val barColor = if (remainingMs <= 1000L) Failure else AppTheme.brand
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(palette.score, RoundedCornerShape(50)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The filled portion is drawn over the full-width track, so the remaining time reads
        // against the palette's score colour.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(6.dp)
                .background(barColor, RoundedCornerShape(50)),
        )
    }
}
