package com.team.visuall2.eyetest

/**
 * Phases of the eye test.
 */
sealed interface EyeTestPhase {
    /**
     * Holds no state, so one shared instance serves every run; being a data object gives it a
     * readable toString.
     */
    data object Start : EyeTestPhase

    /**
     * A plate shown while testing one cone axis.
     *  - [type] : which cone axis is being tested
     *  - [shade]: current shade of the plate
     *  - [trial]: trial counter for this axis
     */
    data class Main(
        val type: ConeType,
        val shade: Int,
        val plateNumber: Int,
        val trial: Int
    ) : EyeTestPhase

    /**
     * A screening plate.
     *  - [indexShown]  : index of the plate being shown
     *  - [totalToShow] : total plates to show
     */
    data class Screening(
        val plateNumber: Int,
        val indexShown: Int,
        val totalToShow: Int,
        val trial: Int
    ) : EyeTestPhase

    /**
     * Equality compares every field, including allTrials and shadesUsed element by element, so two
     * results match only when their full trial history matches.
     */
    data class Results(
        val diagnosis: String,
        val deficiencyType: ConeType?,
        val severity: Severity,
        val inconclusive: Boolean,
        val inconclusiveReason: InconclusiveReason?,
        val red: AxisOutcome,
        val green: AxisOutcome,
        val blue: AxisOutcome,
        val screening: ScreeningOutcome,
        val allTrials: List<TrialRecord>,
        val shadesUsed: List<Int>,
        val startedAtMs: Long,
        val completedAtMs: Long,
        val durationMs: Long,
        val version: String
    ) : EyeTestPhase
}
