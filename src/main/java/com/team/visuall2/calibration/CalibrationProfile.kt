package com.team.visuall2.calibration

/**
 * The result of a calibration session.
 */
data class CalibrationProfile(
    val brightnessPct: Int,
    val autoBrightness: Boolean,
    val grayscalePassed: Boolean,
    val colorSanityPassed: Boolean,
    val fit: Boolean,
    val failReasons: List<String>,
    val completedAtMs: Long,
    val version: String = "1.0",
)
