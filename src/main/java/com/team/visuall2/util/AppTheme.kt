package com.team.visuall2.util

import androidx.compose.ui.graphics.Color

/**
 * Centralized, role-based palette for the app.
 *
 * Prefer these over ad-hoc `Color(0x…)` hexes.
 *
 * Usage:
 *   tint  = AppTheme.brand
 *   bg    = if (dark) AppTheme.ScreenBgDark else AppTheme.ScreenBg
 */
object AppTheme {
    /** Brand color for actions and active tints. */
    val brand = Color(0xFF0072B2)

    /** Brand emphasis on dark surfaces. */
    val BrandOnDark = Color(0xFFFAFAFA)

    /** Text-field background. */
    val fieldBg = Color(0xFFF5F5F5)

    /** Card / raised-surface background. */
    val cardBg = Color(0xFFF5F5F5)

    /** Primary text. */
    val textPrimary = Color(0xFF1A1A1A)

    /** Secondary / caption text. */
    val textSecondary = Color(0xFF666666)

    /** Destructive / error emphasis. */
    val Danger = Color(0xFFB00020)

    /** Screen backdrop (light theme). */
    val ScreenBg = Color.White

    /** Screen backdrop (dark theme). */
    val ScreenBgDark = Color.Black
}
