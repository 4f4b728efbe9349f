package com.team.visuall2.capture.ui

import android.content.Context

/**
 * Crosshair shape, persisted in shared preferences. [CROSS] is the reticle (default); [CIRCLE] a
 * ring; [BRACKETS] open corner frame marks.
 */
enum class CrosshairStyle(val label: String) {
    CROSS("Cross"),
    CIRCLE("Circle"),
    BRACKETS("Brackets");

    companion object {
        private const val PREFS_NAME = "VisuAllPrefs"
        private const val KEY = "crosshairStyle"

        fun load(context: Context): CrosshairStyle {
            val name = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY, null)
            // Stored by enum name, not label. A missing value, or one whose constant was renamed,
            // falls back to CROSS.
            return entries.firstOrNull { it.name == name } ?: CROSS
        }

        fun save(context: Context, style: CrosshairStyle) {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY, style.name).apply()
        }
    }
}
