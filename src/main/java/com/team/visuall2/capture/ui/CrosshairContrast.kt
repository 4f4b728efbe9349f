package com.team.visuall2.capture.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/**
 * Which of the two maximum-contrast inks the live crosshair draws in.
 *
 * The crosshair sits over a camera feed showing whatever is in front of the lens,
 * dark or bright, so its colour is resolved from the measured pixel luminance
 * rather than theme-driven:
 *
 *  - [ON_LIGHT] (black) over a bright pixel.
 *  - [ON_DARK]  (white) over a dark pixel.
 */
enum class CrosshairContrast {
    /** Black — the choice over a bright pixel. */
    ON_LIGHT,

    /** White — the choice over a dark pixel. */
    ON_DARK;

    /** The ink the crosshair is drawn in for this state. */
    val color: Color get() = when (this) {
        ON_LIGHT -> Color.Black
        ON_DARK -> Color.White
    }

    companion object {
        /**
         * Luminance crossover between the two states — the WCAG contrast
         * crossover of ~0.179.
         */
        private const val CROSSOVER = 0.179

        /**
         * Hysteresis around [CROSSOVER] to stop the colour flickering between states
         * as the centre crosses the threshold.
         */
        private const val HYSTERESIS = 0.05

        /**
         * Resolves the next state from the current one and the measured [luminance],
         * switching only once the luminance has moved past this state's band.
         */
        fun resolve(luminance: Double, current: CrosshairContrast): CrosshairContrast = when (current) {
            // ON_LIGHT flips to ON_DARK only below 0.129 (0.179 − 0.05), and ON_DARK flips back
            // only above 0.229. Between 0.129 and 0.229 the current state is kept.
            ON_LIGHT -> if (luminance < CROSSOVER - HYSTERESIS) ON_DARK else ON_LIGHT
            ON_DARK -> if (luminance > CROSSOVER + HYSTERESIS) ON_LIGHT else ON_DARK
        }

        /** WCAG relative luminance of an 0-255 sRGB colour, in `0.0..1.0`. */
        fun relativeLuminance(red: Int, green: Int, blue: Int): Double {
            fun linearize(channel: Int): Double {
                val c = channel / 255.0
                // On the sRGB curve, a channel of 128 gives c ≈ 0.502, which linearises to about
                // 0.216. Mid grey therefore falls inside the hysteresis band and keeps whichever
                // ink is showing.
                return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }
            // The weights sum to 1.0, so white maps to 1.0 and black to 0.0.
            return 0.2126 * linearize(red) + 0.7152 * linearize(green) + 0.0722 * linearize(blue)
        }
    }
}
