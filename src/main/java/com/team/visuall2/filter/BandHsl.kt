package com.team.visuall2.filter

import kotlin.math.abs

/**
 * A per-band additive hue, saturation and luminance shift.
 */
data class BandHsl(
    val hue: Float = 0f,
    val saturation: Float = 0f,
    val luminance: Float = 0f,
) {
    /** True when all three shifts are within [EPSILON] of zero. */
    val isNeutral: Boolean
        get() = abs(hue) < EPSILON && abs(saturation) < EPSILON && abs(luminance) < EPSILON

    companion object {
        /**
         * The comparison is strict: a shift of 0.005 counts as neutral, but 0.01 does not.
         */
        const val EPSILON = 0.01f
    }
}
