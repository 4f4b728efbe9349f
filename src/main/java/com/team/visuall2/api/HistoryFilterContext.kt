package com.team.visuall2.api

import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.BandHsl

/**
 * A named snapshot of a filter profile's active axes.
 */
data class HistoryFilterContext(
    val name: String,
    val deficiency: Daltonizer.Deficiency,
    val severityPct: Int,
    val hslByBand: Map<Int, BandHsl> = emptyMap(),
)
