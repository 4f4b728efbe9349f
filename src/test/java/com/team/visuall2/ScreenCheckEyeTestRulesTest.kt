/*
 * Tests the rules of the eye test engine, the screen check engine, the brightness drift check and
 * the filter verdict, without any UI. It also defines two top-level helpers used by both test
 * files. isolated runs engine work inside a disposable mutable snapshot, and run drives an
 * EyeTestEngine to its results by reading its phase after every answer. Missing a given shade on
 * one axis is how the tests produce each severity.
 */
package com.team.visuall2

import com.team.visuall2.calibration.CalibrationDrift
import com.team.visuall2.calibration.CalibrationEngine
import com.team.visuall2.calibration.CalibrationStep
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.ConeType
import com.team.visuall2.eyetest.EyeTestEngine
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.eyetest.InconclusiveReason
import com.team.visuall2.eyetest.Severity
import com.team.visuall2.eyetest.VerifyContext
import com.team.visuall2.eyetest.verifyVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs [block] in a snapshot of its own: engine state written outside any composition stays out
 * of the global snapshot that the later Compose tests in this JVM share.
 */
fun <T> isolated(block: () -> T): T = Snapshot.takeMutableSnapshot().run { try { enter(block) } finally { dispose() } }

/** Answers each plate right, except on an axis at its shade in [failAt] (and screening when [screening] is false). */
fun EyeTestEngine.run(failAt: Map<ConeType, Int> = emptyMap(), screening: Boolean = true): EyeTestPhase.Results {
    // Any phase other than Screening, Main or Results throws, so the engine must move straight
    // from screening to main plates to results.
    beginScreening()
    // A fail is retested at once at the same shade, so answering null for every plate at that
    // shade gives the two misses in a row that confirm it.
    while (true) when (val p = phase.value) {
        is EyeTestPhase.Screening -> answer(if (screening) p.plateNumber else null)
        is EyeTestPhase.Main -> answer(if (failAt[p.type] == p.shade) null else p.plateNumber)
        is EyeTestPhase.Results -> return p
        else -> error("unexpected $p")
    }
}

@RunWith(RobolectricTestRunner::class)
class EyeTestEngineRulesTest {
    /**
     * Both screening plates missed: inconclusive with only the two screening trials. One right out
     * of two is enough to go on to Protan at 87.
     */
    @Test fun screeningNeedsOneOfTwoPlatesRight() = isolated<Unit> {
        val failed = EyeTestEngine().run(screening = false)
        assertEquals(InconclusiveReason.ScreeningFailed, failed.inconclusiveReason)
        assertEquals(Severity.Unknown, failed.severity)
        assertEquals(listOf(0, 2), listOf(failed.screening.correctCount, failed.screening.totalShown))
        assertEquals(2, failed.allTrials.size)

        val engine = EyeTestEngine()
        engine.beginScreening()
        engine.answer(null)
        engine.answer((engine.phase.value as EyeTestPhase.Screening).plateNumber)
        val first = engine.phase.value as EyeTestPhase.Main
        assertEquals(ConeType.Protan to 87, first.type to first.shade)
    }

    /**
     * One miss followed by a right retest is not a fail, and the next plate is on the Deutan axis.
     */
    @Test fun aFailIsRetestedAtOnceAndOnlyTwoInARowConfirm() = isolated<Unit> {
        val engine = EyeTestEngine()
        engine.beginScreening()
        repeat(2) { engine.answer((engine.phase.value as EyeTestPhase.Screening).plateNumber) }
        engine.answer(null)
        var p = engine.phase.value as EyeTestPhase.Main
        assertEquals(ConeType.Protan to 87, p.type to p.shade)
        engine.answer(p.plateNumber)
        p = engine.phase.value as EyeTestPhase.Main
        assertEquals(ConeType.Deutan, p.type)

        // Deutan fails at 62 after passing 87 and 75, with two misses counted at 62; red passes
        // all six shades.
        val results = EyeTestEngine().run(mapOf(ConeType.Deutan to 62))
        assertEquals(62, results.green.failLevel)
        assertEquals(listOf(87, 75), results.green.passedShades)
        assertEquals(2, results.green.wrongCount)
        assertNull(results.red.failLevel)
        assertEquals(6, results.red.correctCount)
        assertEquals(listOf(87, 75, 62, 50, 37, 25), results.shadesUsed)
    }

    /**
     * Percent rises by 20 for each shade passed before the fail, from 0 at 87 to 100 at 25. A fail
     * only at 25 still counts as normal, with no deficiency type.
     */
    @Test fun severityLabelPercentAndDiagnosisFollowTheFailedShade() = isolated<Unit> {
        val expected = mapOf(
            87 to listOf(Severity.Severe, "Severe", 0, "Protanopia (Red Blind)"),
            75 to listOf(Severity.Moderate, "Moderate", 20, "Protanopia (Red Blind)"),
            62 to listOf(Severity.Moderate, "Moderate", 40, "Protanomaly (Red Weak)"),
            50 to listOf(Severity.Mild, "Mild", 60, "Protanomaly (Red Weak)"),
            37 to listOf(Severity.Mild, "Mild", 80, "Protanomaly (Red Weak)"),
            25 to listOf(Severity.Normal, "Very Mild", 100, "Normal Color Vision"),
        )
        expected.forEach { (shade, want) ->
            val r = EyeTestEngine().run(mapOf(ConeType.Protan to shade))
            assertEquals("shade $shade", want, listOf(r.severity, r.red.label, r.red.percent, r.diagnosis))
            assertEquals(if (shade == 25) null else ConeType.Protan, r.deficiencyType)
        }
        val normal = EyeTestEngine().run()
        assertEquals(listOf("Normal Color Vision", Severity.Normal, false), listOf(normal.diagnosis, normal.severity, normal.inconclusive))
        // The worst axis sets the result.
        assertEquals(ConeType.Deutan, EyeTestEngine().run(mapOf(ConeType.Protan to 50, ConeType.Deutan to 62, ConeType.Tritan to 37)).deficiencyType)
        assertEquals(ConeType.Tritan, EyeTestEngine().run(mapOf(ConeType.Tritan to 62, ConeType.Deutan to 37)).deficiencyType)
    }

    /**
     * Fails at 87 and 75 make the result inconclusive and hide the labels, but each axis keeps its
     * severity. Equal fail levels are also inconclusive, while 87 with 50 is not.
     */
    @Test fun twoDeepFailsOrTwoEqualFailLevelsAreInconclusive() = isolated<Unit> {
        val deep = EyeTestEngine().run(mapOf(ConeType.Protan to 87, ConeType.Tritan to 75))
        assertEquals(InconclusiveReason.MultipleSevereFails, deep.inconclusiveReason)
        assertEquals(listOf("--", "--", "--"), listOf(deep.red.label, deep.green.label, deep.blue.label))
        assertEquals(Severity.Severe, deep.red.severity)
        assertNull(deep.deficiencyType)

        val same = EyeTestEngine().run(mapOf(ConeType.Deutan to 50, ConeType.Tritan to 50))
        assertEquals(InconclusiveReason.IdenticalFailLevels, same.inconclusiveReason)
        assertEquals("Test Inconclusive — Multiple cones show identical response patterns", same.diagnosis)
        assertFalse(EyeTestEngine().run(mapOf(ConeType.Deutan to 87, ConeType.Tritan to 50)).inconclusive)
    }

    /**
     * reset returns to Start and the next run counts only its own 20 trials.
     */
    @Test fun resetStartsAFreshRun() = isolated<Unit> {
        val engine = EyeTestEngine()
        engine.run(mapOf(ConeType.Protan to 87))
        engine.reset()
        assertEquals(EyeTestPhase.Start, engine.phase.value)
        val again = engine.run()
        assertEquals(Severity.Normal, again.severity)
        assertEquals(20, again.allTrials.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class CalibrationRulesTest {
    /**
     * The engine is given the lambda { 42L }, which ends up as completedAtMs. Patches are answered
     * only when grayscale passed, since a grayscale fail skips them.
     */
    private fun check(brightness: Int, auto: Boolean, grayscale: Boolean = true, patches: List<Boolean> = List(4) { true }) =
        CalibrationEngine { 42L }.run {
            beginEnvironment(brightness, auto)
            confirmEnvironment()
            answerGrayscale(grayscale)
            if (grayscale) patches.forEach { answerColorPatch(it) }
            (step.value as CalibrationStep.Done).profile
        }

    @Test fun engineListsEachReasonAndFitsOnlyWithNone() = isolated<Unit> {
        val ok = check(50, false)
        assertTrue(ok.fit)
        assertEquals(emptyList<String>(), ok.failReasons)
        assertEquals(42L, ok.completedAtMs)
        // A brightness of −1 still fits.
        assertTrue(check(-1, false).fit)

        // Reasons come in a fixed order: brightness under 50%, then auto-brightness, then the
        // patches.
        val bad = check(49, true, patches = listOf(true, false, true, true))
        assertFalse(bad.fit)
        assertEquals(3, bad.failReasons.size)
        listOf("Brightness is 49%.", "Auto-brightness is on.", "A color patch didn't look right.")
            .zip(bad.failReasons).forEach { (start, reason) -> assertTrue(reason, reason.startsWith(start)) }
        // Patches were never answered, yet colorSanityPassed is true and grayscale is the only
        // reason.
        val gray = check(80, false, grayscale = false)
        assertEquals(listOf(false, true), listOf(gray.grayscalePassed, gray.colorSanityPassed))
        assertEquals(1, gray.failReasons.size)
    }

    /**
     * No check, or an unfit one, counts as not done. A change of exactly 15 points (70 to 55) does
     * not warn, but 16 points does. A large change reports only the change, even below 50%. A
     * smaller drop below 50% gives its own message, and −1 means no reading.
     */
    @Test fun driftWarnsPastFifteenPointsOrBelowHalf() = isolated<Unit> {
        fun messages(stored: Int, now: Int) = CalibrationDrift.check(fitProfile.copy(brightnessPct = stored), now).messages
        assertEquals(listOf("Screen check not completed yet."), CalibrationDrift.check(null, 80).messages)
        assertEquals(listOf("Screen check not completed yet."), CalibrationDrift.check(fitProfile.copy(fit = false), 80).messages)
        assertFalse(CalibrationDrift.check(fitProfile.copy(brightnessPct = 70), 55).hasWarning)
        assertEquals(listOf("Brightness changed from 70% to 54% since your screen check."), messages(70, 54))
        assertEquals(listOf("Brightness changed from 60% to 20% since your screen check."), messages(60, 20))
        assertEquals(listOf("Brightness dropped below 50%."), messages(55, 45))
        assertEquals(listOf("Brightness reading unavailable."), messages(80, -1))
    }
}

@RunWith(RobolectricTestRunner::class)
class VerifyVerdictTest {
    /**
     * The filter's name, the deficiency it corrects and its 0.7 strength.
     */
    private val protan = VerifyContext("Mine", Daltonizer.Deficiency.PROTAN, 0.7f)
    private fun failingRedAt(shade: Int?) = EyeTestEngine().run(shade?.let { mapOf(ConeType.Protan to it) } ?: emptyMap())

    @Test fun verdictComparesTheFilteredAxisWithTheSavedTest() = isolated<Unit> {
        // Compared with red at 40%: 80% is helping, 60% helps partly, 40% is no change and 20% is
        // harder. An inconclusive filtered run cannot be judged.
        val baseline = failingRedAt(62) // red 40%
        assertEquals("Filter is helping — you read plates your protan vision usually misses.", verifyVerdict(failingRedAt(37), protan, baseline))
        assertTrue(verifyVerdict(failingRedAt(50), protan, baseline).startsWith("Filter helps partially"))
        assertTrue(verifyVerdict(failingRedAt(62), protan, baseline).startsWith("No measurable change"))
        assertTrue(verifyVerdict(failingRedAt(75), protan, baseline).startsWith("Harder with the filter"))

        val inconclusive = EyeTestEngine().run(screening = false)
        assertTrue(verifyVerdict(inconclusive, protan, baseline).startsWith("Couldn't complete the check"))
        // With no usable saved test, only the filtered percent is reported, with "limited help"
        // added at 60%.
        assertEquals("With the filter on you read 80% of the difficult protan plates.", verifyVerdict(failingRedAt(37), protan, inconclusive))
        assertEquals("With the filter on you read 60% of the difficult protan plates — limited help.", verifyVerdict(failingRedAt(50), protan, null))
    }
}
