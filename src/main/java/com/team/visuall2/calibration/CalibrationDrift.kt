package com.team.visuall2.calibration

import kotlin.math.abs

/**
 * Pure function that decides whether the user's current display state has
 * drifted from the saved calibration [profile].
 *
 * Rules:
 *   - null profile or profile.fit == false → warn ("Screen check not completed yet.")
 *   - brightness reading unavailable (current or stored < 0) → warn (can't
 *     determine)
 *   - |Δbrightness| > 15 pp → warn with from → to wording
 *   - otherwise brightness below the minimum → warn
 *   - both fine → no warning
 */
object CalibrationDrift {

    private const val BRIGHTNESS_TOLERANCE_PCT = 15

    fun check(profile: CalibrationProfile?, currentBrightnessPct: Int): DriftResult {
        if (profile == null || !profile.fit) {
            return DriftResult(hasWarning = true, messages = listOf("Screen check not completed yet."))
        }

        val messages = mutableListOf<String>()

        // Only the first matching branch runs, so at most one brightness message is produced. A
        // large change that also lands below the minimum reports only the change.
        when {
            currentBrightnessPct < 0 || profile.brightnessPct < 0 ->
                messages.add("Brightness reading unavailable.")
            // Tolerance is in percentage points: stored 70 and current 54 differ by 16 and warn,
            // while 55 differs by exactly 15 and does not.
            abs(currentBrightnessPct - profile.brightnessPct) > BRIGHTNESS_TOLERANCE_PCT ->
                messages.add("Brightness changed from ${profile.brightnessPct}% to ${currentBrightnessPct}% since your screen check.")
            currentBrightnessPct < CalibrationConfig.MIN_BRIGHTNESS_PCT ->
                messages.add("Brightness dropped below ${CalibrationConfig.MIN_BRIGHTNESS_PCT}%.")
        }

        return DriftResult(hasWarning = messages.isNotEmpty(), messages = messages)
    }
}
