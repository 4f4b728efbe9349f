/*
 * Turns finished eye-test results into a curated, enabled FilterProfile, or null when nothing can
 * be corrected. from maps the cone type to a Daltonizer deficiency and picks that cone's test
 * axis: red, green or blue. It then combines the severity band with that axis's percent to get
 * severityPct. Inconclusive results, no deficiency type, Unknown severity and a final percent of
 * zero each return null.
 */
package com.team.visuall2.filter

import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.AxisOutcome
import com.team.visuall2.eyetest.ConeType
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.eyetest.Severity
import kotlin.math.max

object FilterDerivation {

    fun from(results: EyeTestPhase.Results, nowMs: Long): FilterProfile? {
        if (results.inconclusive) return null
        val coneType = results.deficiencyType ?: return null
        val def = deficiencyFor(coneType)
        val axis = axisFor(results, coneType)
        val sev = severityPctFor(results.severity, axis) ?: return null
        if (sev <= 0) return null
        return FilterProfile(
            deficiency = def,
            severityPct = sev,
            enabled = true,
            source = FilterSource.CURATED,
            savedAtMs = nowMs,
        )
    }

    fun isNormalResult(results: EyeTestPhase.Results): Boolean =
        !results.inconclusive &&
            (results.deficiencyType == null || results.severity == Severity.Normal)

    private fun deficiencyFor(c: ConeType): Daltonizer.Deficiency = when (c) {
        ConeType.Protan -> Daltonizer.Deficiency.PROTAN
        ConeType.Deutan -> Daltonizer.Deficiency.DEUTAN
        ConeType.Tritan -> Daltonizer.Deficiency.TRITAN
    }

    private fun axisFor(results: EyeTestPhase.Results, c: ConeType): AxisOutcome = when (c) {
        ConeType.Protan -> results.red
        ConeType.Deutan -> results.green
        ConeType.Tritan -> results.blue
    }

    // The severity band sets a floor; the measured axis percent can raise it.
    private fun severityPctFor(severity: Severity, axis: AxisOutcome): Int? {
        // Example: Mild with an axis percent of 30 gives max(45, 30) = 45, and with 80 it gives
        // 80. A percent of 130 is first clamped to 100. Normal has base 0, so its result is just
        // the measured percent.
        val base = when (severity) {
            Severity.Normal -> 0
            Severity.VeryMild -> 25
            Severity.Mild -> 45
            Severity.Moderate -> 65
            Severity.Severe -> 100
            Severity.Unknown -> return null
        }
        val measured = axis.percent.coerceIn(0, 100)
        return max(base, measured)
    }
}
