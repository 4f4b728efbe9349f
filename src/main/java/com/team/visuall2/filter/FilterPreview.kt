package com.team.visuall2.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.Dp
import com.team.visuall2.core.Daltonizer

/**
 * Shared vocabulary for how the colour-correction pipeline *looks*: hue band
 * colours and the correction filter to draw them through.
 */
object FilterPreview {
    /** 18 analogous hue bands across the colour wheel. */
    const val BAND_COUNT = 18

    /** Manual hue adjustment as a fraction of the wheel. */
    const val MANUAL_HUE_FRACTION = 0.5f / 3f

    /** Hue rotation, in degrees, per unit of a band's hue value. */
    const val HUE_SHIFT_DEGREES = 180f

    private const val BASE_BAND_SATURATION = 0.85f

    private const val BASE_BAND_LIGHTNESS = 0.55f

    /**
     * Baseline colour for a hue band. At [BandHsl] neutral (all sliders
     * centred) this rotates the red start hue to [index]'s band hue — a
     * vertical rainbow.
     */
    fun bandColor(index: Int, hsl: BandHsl = BandHsl()): Color {
        // Bands sit 20° apart; index 3 with hue 0.5 gives 60 + 90 = 150°, and mod keeps negative
        // shifts in [0, 360).
        val hue = ((index * (360f / BAND_COUNT)) + hsl.hue * HUE_SHIFT_DEGREES).mod(360f)
        // Neutral 0 gives 0.85 and -1 gives 0; anything above about 0.18 overshoots and clamps to
        // 1 (0.2 gives 1.02, so 1.0).
        val saturation = ((hsl.saturation + 1f) * BASE_BAND_SATURATION).coerceIn(0f, 1f)
        // Neutral 0 gives 0.55; +1 gives 1.1, clamped to 1.0.
        val lightness = ((hsl.luminance + 1f) * BASE_BAND_LIGHTNESS).coerceIn(0f, 1f)
        return Color.hsl(hue, saturation, lightness)
    }

    /** Map a hue angle in degrees to its analogous band index. */
    fun bandForHue(hueDegrees: Float): Int {
        // Kotlin % keeps the sign of the dividend, so -30 becomes 330 only after adding 360 and
        // taking % again.
        val normalized = ((hueDegrees % 360f) + 360f) % 360f
        // Rounds to the nearest band, so 350° gives 17.5, which rounds to 18 and wraps to band 0.
        return Math.round(normalized / (360f / BAND_COUNT)) % BAND_COUNT
    }

    /**
     * The GPU correction to render a swatch with, or null when no correction
     * is active.
     */
    fun correctionFilter(deficiency: Daltonizer.Deficiency, severityFraction: Float): ColorFilter? {
        // Null means swatches draw unfiltered, which also covers zero severity.
        if (deficiency == Daltonizer.Deficiency.NONE || severityFraction <= 0f) return null
        val matrix = Daltonizer.buildCorrectionMatrix(deficiency, severityFraction)
        // copyOf gives the ColorMatrix its own array, separate from matrix.array.
        return ColorFilter.colorMatrix(ColorMatrix(matrix.array.copyOf()))
    }
}

/**
 * One saved filter, compact: the full per-hue spectrum as a colour strip,
 * drawn through the preset's correction when [enabled].
 */
@Composable
fun SpectrumStrip(
    preset: FilterPreset,
    enabled: Boolean,
    corner: Dp,
    modifier: Modifier = Modifier,
) {
    val filter = if (enabled) {
        FilterPreview.correctionFilter(preset.deficiency, preset.severityFraction)
    } else null
    Row(
        modifier = modifier.clip(RoundedCornerShape(corner)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bands with no saved tuning fall back to neutral BandHsl, and map keys outside 0..17 are
        // never read.
        repeat(FilterPreview.BAND_COUNT) { band ->
            val color = FilterPreview.bandColor(band, preset.hslByBand[band] ?: BandHsl())
            // Each band takes an equal share of the width and is painted through the filter.
            Box(
                Modifier.weight(1f).fillMaxHeight().drawBehind {
                    drawRect(color = color, colorFilter = filter)
                },
            )
        }
    }
}
