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
    val lightBg = Color(0xFFFFFFFF)
    /**
     * Dark variants are fixed literals rather than read from AppTheme, so only the light title,
     * body and subtitle follow the theme.
     */
    val darkBg = Color(0xFF000000)

    // Titles + accent
    val lightTitle: Color = AppTheme.brand
    val darkTitle: Color = Color(0xFFFFFFFF)

    // Body text
    val lightBody: Color = AppTheme.textPrimary
    val darkBody: Color = Color(0xFFE0E0E0)

    // Subtitle / muted
    val lightSubtitle: Color = AppTheme.textSecondary
    val darkSubtitle: Color = Color(0xFFAAAAAA)

    // Disabled / neutral chrome
    val disabled: Color = Color(0xFFCCCCCC)

    // OK / fail button borders + indicators
    val okBorder: Color = Color(0xFF4CAF50)
    /**
     * Paired constants share a value but stay separate; editing one leaves its twin unchanged.
     */
    val failBorder: Color = Color(0xFFE53935)
    val success: Color = Color(0xFF4CAF50)
    val failure: Color = Color(0xFFE53935)
}
