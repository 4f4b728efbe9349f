/*
 * Holds the screening verdict, its correct and shown counts, and the record of each trial.
 */
package com.team.visuall2.eyetest

data class ScreeningOutcome(
    val passed: Boolean,
    val correctCount: Int,
    val totalShown: Int,
    val trials: List<TrialRecord>,
)
