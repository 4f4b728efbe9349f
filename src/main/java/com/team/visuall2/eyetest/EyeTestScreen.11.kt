package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.core.Daltonizer

/**
 * Without a provider, readers get LightPalette.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

@Composable
private fun ResultsPage(
    isDark: Boolean, onToggleTheme: () -> Unit, onExit: () -> Unit,
    r: EyeTestPhase.Results, onDone: () -> Unit, onRestart: () -> Unit,
    verify: VerifyContext? = null,
    baseline: EyeTestPhase.Results? = null,
) {
    // A verify context replaces the normal three-cone results with the single-axis filter check.
    if (verify != null) {
        VerifyResultsPage(isDark, onToggleTheme, onExit, r, verify, baseline, onDone, onRestart)
        return
    }
    EyePage(isDark, onToggleTheme, onExit, if (r.inconclusive) "Inconclusive" else "Test Results", r.diagnosis, showHeader = true,
        footer = { PrimaryButton("Done", onDone); Spacer(Modifier.height(8.dp)); SecondaryButton("Take Test Again", onRestart) }) {
        ScoreRow("Red Cones", r.red.label, r.red.percent, r.inconclusive); Spacer(Modifier.height(8.dp))
        ScoreRow("Green Cones", r.green.label, r.green.percent, r.inconclusive); Spacer(Modifier.height(8.dp))
        ScoreRow("Blue Cones", r.blue.label, r.blue.percent, r.inconclusive)
        Spacer(Modifier.height(20.dp))
    }
}

/** The scoring axis percent a result measured for the given deficiency type. NONE has no single axis,
 *  so it yields null. */
private fun axisPercentFor(r: EyeTestPhase.Results, d: Daltonizer.Deficiency): Int? = when (d) {
    Daltonizer.Deficiency.PROTAN -> r.red.percent
    Daltonizer.Deficiency.DEUTAN -> r.green.percent
    Daltonizer.Deficiency.TRITAN -> r.blue.percent
    Daltonizer.Deficiency.NONE -> null
}

private fun deficiencyName(d: Daltonizer.Deficiency): String = when (d) {
    Daltonizer.Deficiency.PROTAN -> "protan"
    Daltonizer.Deficiency.DEUTAN -> "deutan"
    Daltonizer.Deficiency.TRITAN -> "tritan"
    Daltonizer.Deficiency.NONE -> "color"
}

private fun verifyVerdict(r: EyeTestPhase.Results, v: VerifyContext, baseline: EyeTestPhase.Results?): String {
    val name = deficiencyName(v.deficiency)
    // Inconclusive results return before any percentage is read or compared.
    if (r.inconclusive) return "Couldn't complete the check with the filter on — try again in better lighting."
    // axisPercentFor is null only for NONE, so NONE is scored on the green axis here.
    val withFilter = axisPercentFor(r, v.deficiency) ?: r.green.percent
    // An inconclusive baseline counts as no baseline, so its score is never compared.
    val baseAxis = baseline?.takeIf { !it.inconclusive }?.let { axisPercentFor(it, v.deficiency) }
    if (baseAxis == null) {
        // Without a baseline, 80% or more counts as good coverage.
        return if (withFilter >= 80) "With the filter on you read $withFilter% of the difficult $name plates."
        else "With the filter on you read $withFilter% of the difficult $name plates — limited help."
    }
    // Positive delta means a better score with the filter. For example, a baseline of 40 and 75
    // with the filter gives 35, which is "helping". Bands are ≥30, ≥10, then above -10; a drop of
    // 10 or more reads as harder.
    val delta = withFilter - baseAxis
    return when {
        delta >= 30 -> "Filter is helping — you read plates your $name vision usually misses."
        delta >= 10 -> "Filter helps partially — better than your baseline, but not the full range."
        delta > -10 -> "No measurable change — these plates looked the same with the filter on."
        else -> "Harder with the filter — it may need adjusting."
    }
}

@Composable
private fun VerifyResultsPage(
    isDark: Boolean, onToggleTheme: () -> Unit, onExit: () -> Unit,
    r: EyeTestPhase.Results, v: VerifyContext, baseline: EyeTestPhase.Results?,
    onDone: () -> Unit, onRestart: () -> Unit,
) {
    val verdict = verifyVerdict(r, v, baseline)
    val withFilter = axisPercentFor(r, v.deficiency)
    // Same baseline rule as verifyVerdict, so the shown "baseline → filter" line matches the
    // verdict text.
    val baseAxis = baseline?.takeIf { !it.inconclusive }?.let { axisPercentFor(it, v.deficiency) }
    val axisLabel = when (v.deficiency) {
        Daltonizer.Deficiency.PROTAN -> "Red Cones"
        Daltonizer.Deficiency.DEUTAN -> "Green Cones"
        Daltonizer.Deficiency.TRITAN -> "Blue Cones"
        Daltonizer.Deficiency.NONE -> "Color"
    }
    EyePage(isDark, onToggleTheme, onExit, "Filter Check", verdict, showHeader = true,
        footer = { PrimaryButton("Done", onDone); Spacer(Modifier.height(8.dp)); SecondaryButton("Check Again", onRestart) }) {
        // NONE yields no axis here, so no score row appears, even though the verdict used the
        // green score.
        if (withFilter != null && !r.inconclusive) {
            val scoreLine = if (baseAxis != null) "$baseAxis% → $withFilter%" else "$withFilter%"
            ScoreRow(axisLabel, scoreLine, withFilter, inconclusive = true)
            Spacer(Modifier.height(8.dp))
            val p = LocalEyePalette.current
            Text(
                if (baseAxis != null) "Baseline → with filter, on your $axisLabel."
                else "Score with the filter on. No saved baseline to compare against.",
                color = p.textSecondary, fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}
