package com.team.visuall2.calibration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Orchestrates the calibration state machine. Pure Kotlin — no Android
 * dependency beyond Compose's mutableStateOf. Caller passes a `now()` lambda
 * for the completion timestamp.
 *
 * Flow:
 *   beginEnvironment → (user confirms readings) →
 *   Grayscale → ColorSanity (one step per patch) → Done(profile)
 *   A failed grayscale step goes straight to Done(profile).
 *
 * Environment readings (brightness %, auto-brightness on/off) are captured by
 * the composable and pushed to the engine via [updateEnvironmentReadings].
 */
class CalibrationEngine(
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val stepState: MutableState<CalibrationStep> = mutableStateOf<CalibrationStep>(CalibrationStep.Intro)
    val step: State<CalibrationStep> = stepState

    // Env readings accumulated during the environment phase. The composable
    // updates these, then confirms to advance.
    private var brightnessPct: Int = -1
    private var autoBrightness: Boolean = false
    private var environmentConfirmed = false

    private var grayscalePassed = false
    // Starts true and can only become false, so one rejected patch fails the whole color check.
    private var colorSanityPassed = true

    private var colorPatchIndex = 0

    fun reset() {
        brightnessPct = -1
        autoBrightness = false
        environmentConfirmed = false
        grayscalePassed = false
        colorSanityPassed = true
        colorPatchIndex = 0
        stepState.value = CalibrationStep.Intro
    }

    fun beginEnvironment(brightnessPct: Int, autoBrightness: Boolean) {
        this.brightnessPct = brightnessPct
        this.autoBrightness = autoBrightness
        stepState.value = CalibrationStep.Environment(brightnessPct, autoBrightness)
    }

    /** Called by the composable when a reading changes. */
    fun updateEnvironmentReadings(brightnessPct: Int, autoBrightness: Boolean) {
        this.brightnessPct = brightnessPct
        this.autoBrightness = autoBrightness
        // Readings are always stored, but the step is re-emitted only on Environment, so later
        // updates change the built profile without moving the wizard back.
        if (stepState.value is CalibrationStep.Environment) {
            stepState.value = CalibrationStep.Environment(brightnessPct, autoBrightness)
        }
    }

    fun confirmEnvironment() {
        environmentConfirmed = true
        stepState.value = CalibrationStep.Grayscale
    }

    fun answerGrayscale(allDistinguishable: Boolean) {
        grayscalePassed = allDistinguishable
        // Ends at once, skipping the patches, so colorSanityPassed stays true and only grayscale
        // or environment reasons appear.
        if (!allDistinguishable) {
            finishWithFailure()
            return
        }
        colorPatchIndex = 0
        emitColorPatch()
    }

    fun answerColorPatch(looksCorrect: Boolean) {
        if (!looksCorrect) colorSanityPassed = false
        // Incremented before the bounds check: with four patches, the fourth answer makes the
        // index 4 and finishes instead of reading past the list.
        colorPatchIndex++
        if (colorPatchIndex >= CalibrationConfig.colorPatches.size) {
            finishProfile()
            return
        }
        emitColorPatch()
    }

    private fun emitColorPatch() {
        val patches = CalibrationConfig.colorPatches
        // The index is 1-based for display, so the first patch shows as 1 of 4.
        stepState.value = CalibrationStep.ColorSanity(
            patch = patches[colorPatchIndex],
            index = colorPatchIndex + 1,
            total = patches.size,
        )
    }

    private fun finishWithFailure() {
        stepState.value = CalibrationStep.Done(buildProfile())
    }

    private fun finishProfile() {
        stepState.value = CalibrationStep.Done(buildProfile())
    }

    private fun buildProfile(): CalibrationProfile {
        val reasons = mutableListOf<String>()

        // Brightness
        val pct = brightnessPct
        // A negative value means no reading, so an unknown brightness adds no reason and does not
        // block fit.
        if (pct >= 0 && pct < CalibrationConfig.MIN_BRIGHTNESS_PCT) {
            reasons.add("Brightness is $pct%. Set it to at least ${CalibrationConfig.MIN_BRIGHTNESS_PCT}%.")
        }

        // Auto-brightness
        if (autoBrightness) {
            reasons.add("Auto-brightness is on. Disable it so brightness stays steady during the test.")
        }

        // Anything else
        if (!grayscalePassed) {
            reasons.add("Couldn't distinguish all six grayscale steps. Adjust display mode or lighting and retry.")
        }
        if (!colorSanityPassed) {
            reasons.add("A color patch didn't look right. Disable any color filter (Night Light, Vivid, Reading Mode) and retry.")
        }

        // fit is true only when no reason was added: brightness unknown or at least 50,
        // auto-brightness off, and both visual checks passed.
        val fit = reasons.isEmpty()

        // completedAtMs comes from the injected now() at build time, so a test can fix the
        // timestamp.
        return CalibrationProfile(
            brightnessPct = brightnessPct,
            autoBrightness = autoBrightness,
            grayscalePassed = grayscalePassed,
            colorSanityPassed = colorSanityPassed,
            fit = fit,
            failReasons = reasons,
            completedAtMs = now(),
        )
    }
}
