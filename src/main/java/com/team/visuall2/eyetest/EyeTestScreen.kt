package com.team.visuall2.eyetest

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.team.visuall2.util.AppTheme

// ---- Styling -------------------------------------------------------------------------------

private val Failure = Color(0xFFE53935)
private val Disabled = Color(0xFFCCCCCC)

private val LightPalette = EyePalette(
    background = Color.White,
    number = Color(0xFFF5F5F5),
    rangeNumber = Color(0xFFEDEDED),
    plateRing = Color(0xFF1A1A1A),
    secondary = Color(0xFF666666),
    progress = Color(0xFFDDDDDD),
    brand = AppTheme.brand,
)
private val DarkPalette = EyePalette(
    background = Color.Black,
    number = Color(0xFF2A2A2A),
    rangeNumber = Color(0xFF333333),
    plateRing = Color(0xFFFFFFFF),
    secondary = Color(0xFFCCCCCC),
    progress = Color(0xFF444444),
    brand = Color.White,
)
/**
 * Composables with no palette provided above them get LightPalette.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

// ---- Timing ---------------------------------------------------------------------------------

private const val PLATE_TIMER_MS = 5_000L
/**
 * Each plate's 5,000 ms timer advances in 50 ms steps, giving 100 ticks per plate.
 */
private const val TIMER_TICK_MS = 50L
