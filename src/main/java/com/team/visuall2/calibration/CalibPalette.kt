package com.team.visuall2.calibration

import androidx.compose.ui.graphics.Color
import com.team.visuall2.util.AppTheme

/**
 * Calibration color palette. Backgrounds, body and subtitle text come in
 * light / dark pairs; the light title, body and subtitle colors are taken from
 * [AppTheme] once, when the palette is first loaded.
 */
internal object CalibPalette {
    // Background
    val LightBg = Color(0xFFFFFFFF)
    /**
     * Dark variants are fixed literals rather than read from AppTheme, so only the light title,
     * body and subtitle follow the theme.
     */
    val DarkBg = Color(0xFF000000)

    // Titles + accent
    val LightTitle: Color = AppTheme.brand
    val DarkTitle: Color = Color(0xFFFFFFFF)

    // Body text
    val LightBody: Color = AppTheme.textPrimary
    val DarkBody: Color = Color(0xFFE0E0E0)

    // Subtitle / muted
    val LightSubtitle: Color = AppTheme.textSecondary
    val DarkSubtitle: Color = Color(0xFFAAAAAA)

    // Disabled / neutral chrome
    val Disabled: Color = Color(0xFFCCCCCC)

    // OK / fail button borders + indicators
    val OkBorder: Color = Color(0xFF4CAF50)
    /**
     * Paired constants share a value but stay separate; editing one leaves its twin unchanged.
     */
    val FailBorder: Color = Color(0xFFE53935)
    val Success: Color = Color(0xFF4CAF50)
    val Failure: Color = Color(0xFFE53935)
}
