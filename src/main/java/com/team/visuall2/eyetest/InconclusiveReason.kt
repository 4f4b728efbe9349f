/*
 * Lists the three reasons a result is marked inconclusive.
 */
package com.team.visuall2.eyetest

enum class InconclusiveReason {
    ScreeningFailed,
    MultipleSevereFails,
    IdenticalFailLevels,
}
