package com.team.visuall2.calibration

/**
 * Threshold constants for the calibration wizard.
 */
object CalibrationConfig {
    /** Minimum acceptable brightness (0–100 scale) before warning. */
    const val MIN_BRIGHTNESS_PCT = 50

    /** Six grayscale shade steps from bright to dark, indexed 0..5. */
    val grayscaleShades: List<Int> = listOf(87, 75, 62, 50, 37, 25)

    /** Color patches the user checks, in the order they are shown. */
    val colorPatches: List<ColorPatch> = listOf(
        ColorPatch.Red,
        ColorPatch.Green,
        ColorPatch.Blue,
        ColorPatch.White,
    )
}
