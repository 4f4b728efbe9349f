package com.team.visuall2.calibration

import android.content.Context
import android.provider.Settings

/**
 * Passive device-state readings used during calibration.
 *
 * Auto-brightness is read via `Settings.System.SCREEN_BRIGHTNESS_MODE`.
 */
object DeviceSensors {

    /** Returns 0..100, or -1 if the system setting is unavailable. */
    fun brightnessPct(context: Context): Int = runCatching {
        val raw = Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
        )
        // Scales the 0..255 setting to percent, e.g. raw 128 gives 50; coerceIn caps anything
        // above 255 at 100.
        if (raw >= 0) (raw / 255f * 100f).toInt().coerceIn(0, 100) else -1
    }.getOrDefault(-1)

    /**
     * A missing setting or any other failure reads as manual brightness.
     */
    fun isAutoBrightness(context: Context): Boolean = runCatching {
        val mode = Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
        )
        mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }.getOrDefault(false)
}
