package com.team.visuall2.eyetest

/**
 * Holds the final result of the axis test.
 */
data class AxisOutcome(
    val coneType     : ConeType,
    val label        : String,
    val severity     : Severity,
    val percent      : Int,
    val failLevel    : Int?,       // shade where first failure happened
    val passedShades : List<Int>,  // shades player passed
    val deepestShadePassed   : Int?, // deepest shade player passed on this axis
    val trialCount   : Int,
    val correctCount : Int,
    val wrongCount   : Int,
    val completed    : Boolean
)
