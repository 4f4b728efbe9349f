package com.team.visuall2.eyetest

/**
 * Single trial's outcome — phase, plate metadata, correctness, and timing.
 */
data class TrialRecord(
    val phase: TrialPhase,
    val coneType: ConeType?,
    val shade: Int?,
    val plateNumber: Int,
    val correctAnswer: Int,
    val selectedAnswer: Int?,
    val correct: Boolean,
    val elapsedMs: Long,
    val timestampMs: Long,
)
