/*
 * Holds a filter's name, deficiency, severity fraction and per-band HSL, and turns them into a
 * HistoryFilterContext.
 */
package com.team.visuall2.eyetest

import com.team.visuall2.api.HistoryFilterContext
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.BandHsl
import kotlin.math.roundToInt

data class VerifyContext(
    val name: String,
    val deficiency: Daltonizer.Deficiency,
    val severityFraction: Float,
    val hslByBand: Map<Int, BandHsl> = emptyMap(),
) {
    /**
     * Rebuilt on every read, with severity as a rounded percentage: 0.375f gives 37.5, which
     * rounds to 38.
     */
    val asHistoryContext: HistoryFilterContext
        get() = HistoryFilterContext(name, deficiency, (severityFraction * 100f).roundToInt(), hslByBand)
}
