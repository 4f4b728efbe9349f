/*
 * Drives the screen check and the eye test end to end under Robolectric, through their Compose
 * screens, then checks what reached the server, the baselines and the test history. Each test
 * launches an activity with ActivityScenario and moves through it by visible text. The click and
 * waitFor helpers poll the semantics tree for up to 15 s, because loading runs on the rule's
 * StandardTestDispatcher and moves only as the test's clock moves. plateNumber reads the plate's
 * colour from a software render of the window, and answerPlates uses it to answer every plate
 * right unless told to miss.
 */
package com.team.visuall2

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.team.visuall2.api.EyeTestHistoryEntry
import com.team.visuall2.api.EyeTestHistoryRepository
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.calibration.CalibrationActivity
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.ConeType
import com.team.visuall2.eyetest.EyeTestActivity
import com.team.visuall2.eyetest.EyeTestEngine
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.eyetest.Severity
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.util.TourPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class ScreenCheckEyeTestJobsTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the Compose rule and any activity
     * launch, and torn down after them.
     */
    @get:Rule(order = 0) val backend = Backend()
    // The plate page loads each plate on Dispatchers.IO. The rule's default dispatcher is unconfined, so the
    // effect would go on composing on that IO thread, racing the test's thread (a rare hang or "called during
    // measure layout"); a standard one hands the rest back to the test's clock on the main thread, as on a device.
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Before fun setUp() {
        // Marks the tours for these three screens as already seen before any activity starts.
        listOf("home", "calibration", "eyeTest").forEach { TourPrefs.markSeen(context(), it) }
        signIn()
        screen(brightness = 204, auto = false) // 80%
    }

    /**
     * Writes into the system settings that the screens read; brightness uses the 0–255 system
     * scale, so 204 is the 80% the screen check later shows.
     */
    private fun screen(brightness: Int, auto: Boolean) {
        Settings.System.putInt(context().contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
        Settings.System.putInt(context().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            if (auto) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    }

    /**
     * Returns once at least one node's whole text equals text (the default match is exact, not a
     * substring); otherwise waitUntil throws after 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        idleUntil { true }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits first because onNodeWithText fails unless exactly one node matches; where two nodes
     * share a label, the tests use onAllNodesWithText with onLast instead.
     */
    private fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun serverData(): UserDataRepository.UserData {
        // Deletes the offline-cache directory before every fetch, so the returned data cannot come
        // from a copy written by an earlier step.
        File(context().filesDir, "offline-cache").deleteRecursively()
        return fetchUserData() as UserDataRepository.UserData
    }

    /**
     * An error becomes an empty list, so callers that poll with isNotEmpty keep waiting instead of
     * failing.
     */
    private fun history() = await<List<EyeTestHistoryEntry>> { done ->
        EyeTestHistoryRepository.fetch(context(), object : EyeTestHistoryRepository.ListCallback {
            override fun onLoaded(entries: List<EyeTestHistoryEntry>) = done(entries)
            override fun onError(message: String) = done(emptyList())
        })
    }

    /** The Activity Home's set-up step [step] starts. */
    private fun fromHome(step: String): Intent = ActivityScenario.launch(HomeActivity::class.java).use { home ->
        click(step)
        var next: Intent? = null
        // nextStartedActivity returns the Intent that Home passed to startActivity without
        // launching it; the calling test launches that Intent itself.
        home.onActivity { next = shadowOf(it).nextStartedActivity }
        // Throws if the click started nothing; use closes the Home scenario either way.
        next!!
    }

    private fun plateShown() =
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Color vision test plate").fetchSemanticsNodes().isNotEmpty() }

    /** Reads the number off the plate shown: each placeholder's hue names its number (through [filter] when one is on). */
    private fun <A : Activity> plateNumber(test: ActivityScenario<A>, filter: FloatArray?): Int {
        plateShown()
        // The centre of the plate's bounds in window coordinates, which are also pixel coordinates
        // in a render of the whole decor view.
        val at = compose.onNodeWithContentDescription("Color vision test plate").fetchSemanticsNode().boundsInWindow.center
        var px = Color.Black
        test.onActivity { a ->
            val root = a.window.decorView
            // NATIVE graphics mode on the class makes this software draw produce real pixels to
            // sample.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            px = Color(shot.getPixel(at.x.toInt(), at.y.toInt()))
        }
        // Number n has hue (n − 1) × 40°, so 1 is red at 0° and 9 is at 320°, and the seven
        // saturations are tried for each hue because the shade changes saturation. The number
        // whose closest candidate has the smallest summed RGB distance wins. Example: a pixel of
        // (1, 0, 0) gives n = 1 a distance of 0 at full saturation, while n = 2 at full saturation
        // is (1, 0.67, 0), a distance of 0.67.
        return (1..9).minBy { n ->
            listOf(1f, .87f, .75f, .62f, .5f, .37f, .25f).minOf { sat ->
                val c = Color.hsl((n - 1) * 40f, sat, 0.5f).let { floatArrayOf(it.red, it.green, it.blue) }
                // A filter array is read in rows of five, as in a 4×5 colour matrix, using only
                // the first three entries of the first three rows; the offset column is ignored
                // and each channel is clamped to 0..1.
                val seen = filter?.let { m -> FloatArray(3) { i -> (m[i * 5] * c[0] + m[i * 5 + 1] * c[1] + m[i * 5 + 2] * c[2]).coerceIn(0f, 1f) } } ?: c
                abs(seen[0] - px.red) + abs(seen[1] - px.green) + abs(seen[2] - px.blue)
            }
        }
    }

    /** Answers plates until the results: right, except the answers whose index [wrong] picks ("Nothing"). */
    private fun <A : Activity> answerPlates(test: ActivityScenario<A>, filter: FloatArray? = null, wrong: (Int) -> Boolean = { false }) {
        // i counts answers given, so wrong sees the answer's index from 0, not a plate number.
        var i = 0
        // The loop runs only while a "Nothing" button is on screen, so the plate page must already
        // be showing when this is called; otherwise it returns at once.
        while (compose.onAllNodesWithText("Nothing").fetchSemanticsNodes().isNotEmpty()) {
            click(if (wrong(i)) "Nothing" else plateNumber(test, filter).toString())
            i++
        }
    }

    /**
     * Back during the check must ask before leaving; a passing check is written to the server with
     * the brightness set in setUp.
     */
    @Test fun passingScreenCheckFromHomeIsSavedAndBackMidCheckAsksFirst() {
        val intent = fromHome("Screen check")
        assertEquals(CalibrationActivity::class.java.name, intent.component?.className)
        ActivityScenario.launch<CalibrationActivity>(intent).use { check ->
            click("Begin Check")
            // 80% is setUp's 204 read back as a percentage.
            waitFor("80%")
            click("Continue")
            check.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Leave the screen check?")
            click("Cancel")
            // Six grayscale steps, then four colour patches, all confirmed.
            click("Yes, all six")
            repeat(4) { click("Yes") }
            waitFor("Screen Ready")
            // Waits until the server shows the check as done before leaving, so the read after the
            // scenario closes sees the saved profile.
            idleUntil { serverData().calibrationDone }
            click("Continue")
            check.onActivity { assertTrue(it.isFinishing) }
        }
        val saved = serverData().calibration!!
        assertEquals(listOf(80, false, true), listOf(saved.brightnessPct, saved.autoBrightness, saved.fit))
    }

    /**
     * Auto-brightness must block the check until it is turned off; a save failure offers Retry.
     */
    @Test fun autoBrightnessBlocksTheCheckAndAFailedSaveOffersRetry() {
        screen(brightness = 204, auto = true)
        // Removing this preference makes the save at the end of the check fail, until signIn runs
        // again.
        prefs().edit().remove("emailLoggedIn").commit()
        ActivityScenario.launch(CalibrationActivity::class.java).use {
            click("Begin Check")
            waitFor("On")
            compose.onNodeWithText("Disable so brightness stays steady.").assertExists()
            click("Resolve issues to continue")
            waitFor("Auto-brightness")
            screen(brightness = 204, auto = false)
            compose.mainClock.advanceTimeBy(600)
            click("Continue")
            // Answering "No" to the grayscale steps skips the colour patches and fails the check.
            click("No")
            waitFor("Screen Not Ready")
            compose.onNodeWithText("Couldn't distinguish all six grayscale steps. Adjust display mode or lighting and retry.").assertExists()
            waitFor("Couldn't save the screen check")
            signIn()
            // More than one node reads "Retry", so the last one is clicked.
            compose.onAllNodesWithText("Retry").onLast().performClick()
            compose.waitUntil(15_000) { idleUntil { true }; compose.onAllNodesWithText("Couldn't save the screen check").fetchSemanticsNodes().isEmpty() }
        }
        val saved = serverData().calibration!!
        assertEquals(listOf(false, false), listOf(saved.fit, saved.grayscalePassed))
    }

    @Test fun eyeTestFromHomeWithAllRightIsNormalAndSavedWithBaselineAndHistory() {
        // With a check saved at the current brightness, the eye test does not stop on its
        // conditions-changed page.
        assertEquals("saved", saveCalibration())
        val intent = fromHome("Eye test")
        ActivityScenario.launch<Activity>(intent).use {
            click("Begin Test")
            answerPlates(it)
            waitFor("Normal Color Vision")
            // One "Normal · 100%" line for each of the three axes.
            assertEquals(3, compose.onAllNodesWithText("Normal · 100%").fetchSemanticsNodes().size)
            idleUntil { history().isNotEmpty() && fetchBaselines().isNotEmpty() }
            click("Take Test Again")
            waitFor("Retake Eye Test")
        }
        val saved = serverData().eyeTest!!
        // 20 trials: two screening plates plus six shades on each of three axes.
        assertEquals(listOf(Severity.Normal, null, 20), listOf(saved.severity, saved.deficiencyType, saved.allTrials.size))
        assertEquals(listOf("Normal vision"), fetchBaselines().map { it.name })
        assertFalse(history().single().filtered)
    }

    /**
     * The first main plate is Protan at shade 87; a miss there, then a timeout on its immediate
     * retest, confirms the fail at that shade.
     */
    @Test fun failingProtanTwiceAtTheFirstShadeIsSevereProtanopia() {
        assertEquals("saved", saveCalibration())
        ActivityScenario.launch(EyeTestActivity::class.java).use {
            click("Begin Test")
            // The first screening plate, answered right.
            click(plateNumber(it, null).toString())
            // Back mid-test asks first.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            waitFor("Leave the eye test?")
            click("Cancel")
            // The second screening plate; the "Nothing" after it misses Protan at 87.
            click(plateNumber(it, null).toString())
            click("Nothing")
            // The second miss: the plate's 5 s timer runs out.
            plateShown()
            // Just past the plate's 5 s limit, so the timeout counts as a second miss.
            compose.mainClock.advanceTimeBy(5_100)
            answerPlates(it)
            waitFor("Protanopia (Red Blind)")
            compose.onNodeWithText("Severe · 0%").assertExists()
            idleUntil { fetchBaselines().isNotEmpty() }
        }
        val saved = serverData().eyeTest!!
        assertEquals(listOf(Severity.Severe, 87), listOf(saved.severity, saved.red.failLevel))
        // The baseline stores 100 as its severity percent while the red axis reads 0%.
        assertEquals(listOf("Protan baseline" to 100), fetchBaselines().map { it.name to it.severityPct })
    }

    /**
     * All wrong answers fail screening; the result is saved as inconclusive but not as a completed
     * eye test.
     */
    @Test fun failedScreeningIsInconclusiveAndAFailedSaveOffersRetry() {
        assertEquals("saved", saveCalibration())
        ActivityScenario.launch(EyeTestActivity::class.java).use {
            // The theme toggle shows the other label once clicked.
            click("DARK")
            waitFor("LIGHT")
            click("Begin Test")
            // Signed out only after the test starts, so only the final save fails.
            prefs().edit().remove("emailLoggedIn").commit()
            answerPlates(it) { true }
            waitFor("Test Inconclusive — Unable to complete screening phase")
            compose.onNodeWithText("Inconclusive").assertExists()
            waitFor("Couldn't save your result")
            signIn()
            click("Retry")
            compose.waitUntil(15_000) { idleUntil { true }; compose.onAllNodesWithText("Couldn't save your result").fetchSemanticsNodes().isEmpty() }
        }
        val saved = serverData()
        assertTrue(saved.eyeTest!!.inconclusive)
        assertFalse(saved.eyeTestDone)
    }

    @Test fun movedBrightnessShowsTheDriftPageWhoseRecheckOpensTheScreenCheck() {
        assertEquals("saved", saveCalibration())
        screen(brightness = 100, auto = false) // 39%
        ActivityScenario.launch(EyeTestActivity::class.java).use {
            // 100 / 255 is 39%, 41 points below the saved 80%, which is past the 15-point drift
            // limit the rules test checks.
            waitFor("Conditions changed")
            compose.onNodeWithText("Brightness changed from 80% to 39% since your screen check.").assertExists()
            click("Re-check screen")
            // Re-check starts the screen check and finishes the eye test.
            it.onActivity { a ->
                assertEquals(CalibrationActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
                assertTrue(a.isFinishing)
            }
        }
    }

    @Test fun filterCheckComparesWithTheSavedTestWithoutReplacingIt() {
        assertEquals("saved", saveCalibration())
        // Missing Protan at 87 makes a saved eye test with red at 0%.
        val baseline = isolated<EyeTestPhase.Results> { EyeTestEngine().run(mapOf(ConeType.Protan to 87)) }
        await<String> { done ->
            UserDataRepository.saveEyeTestResult(context(), baseline, object : UserDataRepository.WriteCallback {
                override fun onSaved() = done("saved")
                override fun onError(message: String) = done(message)
            })
        }
        // From the filter screen: the preset's editor, "Eye test with filter".
        presetCall { FilterPresetRepository.create(context(), draft().copy(deficiency = Daltonizer.Deficiency.PROTAN), it) }
        listOf("filter", "filterEditor").forEach { TourPrefs.markSeen(context(), it) }
        val intent = ActivityScenario.launch(FilterActivity::class.java).use { filters ->
            click("Edit")
            // Clicked in place: scrolling to it would wait on the test's clock, which only the test advances.
            compose.onNodeWithText("Eye test with filter").performSemanticsAction(SemanticsActions.OnClick)
            var next: Intent? = null
            filters.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }
        ActivityScenario.launch<Activity>(intent).use {
            click("Start Check")
            // Plates are read through the filter's own matrix, since that is what the screen draws
            // over them.
            answerPlates(it, Daltonizer.buildCorrectionMatrix(Daltonizer.Deficiency.PROTAN, 0.7f).array)
            waitFor("Filter is helping — you read plates your protan vision usually misses.")
            // Red goes from 0% in the saved test to 100% with the filter on.
            compose.onNodeWithText("0% → 100%").assertExists()
            idleUntil { history().isNotEmpty() }
        }
        // The filtered run is kept only in history and leaves the saved eye test unchanged.
        assertEquals(baseline, serverData().eyeTest)
        val entry = history().single()
        assertEquals(listOf(true, "Mine", 70), listOf(entry.filtered, entry.filterContext?.name, entry.filterContext?.severityPct))
        // No deficiency type, because every filtered plate was read right.
        assertNull(entry.results.deficiencyType)
    }
}
