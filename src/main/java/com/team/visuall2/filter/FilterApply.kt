package com.team.visuall2.filter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Build
import android.view.View
import androidx.compose.ui.graphics.Color
import com.team.visuall2.core.Daltonizer

object FilterApply {

    /**
     * NONE is left out because there is nothing to simulate.
     */
    val SIMULATABLE: List<Daltonizer.Deficiency> = listOf(
        Daltonizer.Deficiency.PROTAN,
        Daltonizer.Deficiency.DEUTAN,
        Daltonizer.Deficiency.TRITAN,
    )

    fun paintFor(profile: FilterProfile?): Paint? {
        if (profile == null) return null
        if (!profile.enabled) return null
        if (profile.deficiency == Daltonizer.Deficiency.NONE) return null
        // A zero or negative severity counts as off, and a null paint tells apply to drop the
        // filter.
        if (profile.severityFraction <= 0f) return null
        val cm: ColorMatrix = Daltonizer.buildCorrectionMatrix(
            profile.deficiency,
            profile.severityFraction,
        )
        return Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
    }

    fun apply(view: View?, profile: FilterProfile?, hardwareLayerWhenOff: Boolean = false) {
        if (view == null) return

        // Vibrance needs a RenderEffect, which is only used from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            profile != null && profile.enabled && FilterRenderEffect.hasVibrance(profile)
        ) {
            // This branch returns before paintFor, so no colour-matrix paint is set and the layer
            // carries only the render effect.
            view.setRenderEffect(FilterRenderEffect.build(profile))
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            return
        }

        // Clears any render effect left by an earlier vibrance call, and setRenderEffect exists
        // only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null)
        }
        val paint = paintFor(profile)
        if (paint == null) {
            // Callers passing hardwareLayerWhenOff keep a hardware layer even with no filter.
            val type = if (hardwareLayerWhenOff) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
            view.setLayerType(type, null)
            return
        }
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }

    fun applySimulation(
        view: View?,
        deficiency: Daltonizer.Deficiency,
        severity: Float = 1f,
    ) {
        if (view == null) return
        // Clear any correction render effect first so the simulation is not stacked on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null)
        }
        if (deficiency == Daltonizer.Deficiency.NONE) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            return
        }
        val cm = Daltonizer.buildSimulationMatrix(deficiency, severity)
        view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply {
            colorFilter = ColorMatrixColorFilter(cm)
        })
    }

    fun summary(profile: FilterProfile): String = when (profile.deficiency) {
        Daltonizer.Deficiency.NONE -> "No filter set — configure one on the Filter page"
        Daltonizer.Deficiency.PROTAN -> "Protan correction · ${profile.severityPct}%"
        Daltonizer.Deficiency.DEUTAN -> "Deutan correction · ${profile.severityPct}%"
        Daltonizer.Deficiency.TRITAN -> "Tritan correction · ${profile.severityPct}%"
    }

    fun deficiencyLabel(d: Daltonizer.Deficiency): String = when (d) {
        Daltonizer.Deficiency.NONE -> "None"
        Daltonizer.Deficiency.PROTAN -> "Protan"
        Daltonizer.Deficiency.DEUTAN -> "Deutan"
        Daltonizer.Deficiency.TRITAN -> "Tritan"
    }

    fun simulationLabel(d: Daltonizer.Deficiency): String = when (d) {
        Daltonizer.Deficiency.NONE -> "None"
        Daltonizer.Deficiency.PROTAN -> "Protan (Red-Blind)"
        Daltonizer.Deficiency.DEUTAN -> "Deutan (Green-Blind)"
        Daltonizer.Deficiency.TRITAN -> "Tritan (Blue-Blind)"
    }

    fun offIndicatorColor(d: Daltonizer.Deficiency): Color = when (d) {
        Daltonizer.Deficiency.NONE -> Color(0xFFD32F2F)
        Daltonizer.Deficiency.PROTAN -> Color(0xFFFF6D00)
        Daltonizer.Deficiency.DEUTAN -> Color(0xFFFF5722)
        Daltonizer.Deficiency.TRITAN -> Color(0xFFD32F2F)
    }
}
