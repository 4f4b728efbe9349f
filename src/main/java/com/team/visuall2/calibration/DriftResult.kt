package com.team.visuall2.calibration

/** What [CalibrationDrift.check] found: whether to warn, and why. */
data class DriftResult(
    val hasWarning: Boolean,
    val messages: List<String>,
)
