/*
 * Models the calibration flow as a closed set of stages: intro, environment readings, grayscale
 * check, per-patch color checks, and a finished profile.
 */
package com.team.visuall2.calibration

sealed interface CalibrationStep {
    data object Intro : CalibrationStep

    data class Environment(
        val brightnessPct: Int,
        val autoBrightness: Boolean,
    ) : CalibrationStep

    data object Grayscale : CalibrationStep

    data class ColorSanity(
        val patch: ColorPatch,
        val index: Int,
        val total: Int,
    ) : CalibrationStep

    data class Done(val profile: CalibrationProfile) : CalibrationStep
}
