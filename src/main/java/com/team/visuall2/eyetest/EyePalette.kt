package com.team.visuall2.eyetest

import androidx.compose.ui.graphics.Color

/**
 * Centralised colour palette for the eye test.
 */
internal data class EyePalette(
    val background    : Color,
    val card          : Color,
    val score         : Color,
    val textPrimary   : Color,
    val textSecondary : Color,
    val border        : Color,
    val title         : Color,
)
