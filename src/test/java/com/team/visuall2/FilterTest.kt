/*
 * Drives the filter screens end to end under Robolectric against a Backend rule, and checks the
 * filter rules directly with no screen. FilterJobsTest signs in and marks the home and filter
 * tours seen. It then seeds presets through FilterPresetRepository, launches activities, and taps
 * Compose nodes by text or content description. Each outcome is confirmed by reading the server's
 * FilterCollection back through fetchFilters rather than trusting the screen. FilterRulesTest
 * calls the hex and hue helpers, band rounding, collection normalisation, chat response parsing
 * and paint building directly.
 */
package com.team.visuall2

import android.content.Intent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.team.visuall2.api.FilterChatRepository
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.AiFilterStudioActivity
import com.team.visuall2.filter.BandHsl
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterPreview
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterSource
import com.team.visuall2.filter.onHexTyped
import com.team.visuall2.filter.setHue
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterJobsTest {
    /**
     * Order 0 makes this the outer rule: the backend is set up before the Compose rule and torn
     * down after it. This lets tests stop and restart it while screens are running.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Matches the whole node text, not a substring, so "✓ Reds" and "Reds" are different targets.
     * It only waits; it asserts nothing by itself.
     */
    private fun shows(text: String) = idleUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the collection from the server on every call, so checks see what was stored rather
     * than what the screen holds. The cast throws if fetchFilters hands back anything other than a
     * FilterCollection.
     */
    private fun server() = fetchFilters() as FilterCollection
    /**
     * Sets the slider through the SetProgress semantics action, so values are in the slider's own
     * units: 80 for Strength, 0.5 for Saturation and -0.3 for Lightness.
     */
    private fun slide(description: String, value: Float) =
        compose.onNodeWithContentDescription(description).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Starts [intent], taps each of [labels] there in turn and returns the Activity that starts. */
    private fun tapStarts(intent: Intent, vararg labels: String): Intent =
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            labels.forEach { shows(it); compose.onNodeWithText(it).performScrollTo().performClick() }
            // Robolectric records started Intents instead of running them. nextStartedActivity
            // takes the newest, and the !! fails the test if the taps started nothing.
            var next: Intent? = null
            scenario.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }

    /**
     * Returns the created presets in the order of names, so callers can destructure them, as in
     * val (_, blues).
     */
    private fun setUp(vararg names: String): List<FilterPreset> {
        signIn()
        // Marking these tours seen keeps tour overlays from covering the controls the tests tap.
        listOf(PageTours.KEY_HOME, PageTours.KEY_FILTER, PageTours.KEY_FILTER_EDITOR).forEach { TourPrefs.markSeen(context(), it) }
        // The cast fails the test if creation reported anything other than a FilterPreset.
        return names.map { presetCall { c -> FilterPresetRepository.create(context(), draft(it), c) } as FilterPreset }
    }

    /**
     * Covers switching the active preset, building a new blank one in the editor, saving it and
     * deleting it again.
     */
    @Test fun fromHomeSelectNewBlankEditSaveAndDelete() {
        val (_, blues) = setUp("Reds", "Blues")
        val filters = tapStarts(Intent(context(), HomeActivity::class.java), "Filter")
        assertEquals(FilterActivity::class.java.name, filters.component?.className)
        ActivityScenario.launch<FilterActivity>(filters).use {
            shows("✓ Reds")
            compose.onNodeWithText("Blues").performClick()
            shows("✓ Blues")
            // Waits for the tap to reach the server, not just the screen, before building the new
            // filter.
            idleUntil { server().activeId == blues.id }

            compose.onNodeWithText("New blank").performClick()
            shows("✓ New filter")
            // onLast takes the last Edit button on screen, which here belongs to the new filter
            // just added.
            compose.onAllNodesWithText("Edit").onLast().performScrollTo().performClick()
            compose.onNodeWithText("Deutan").performClick()
            slide("Strength", 80f)
            // Selecting Band 4 makes the next Saturation slide apply to that band; the saved map
            // keeps it under key 4.
            compose.onNodeWithContentDescription("Band 4").performClick()
            slide("Saturation", 0.5f)
            compose.onNodeWithText("Add color").performScrollTo().performClick()
            // Typing the hex sets the hue through onHexTyped: #2E86DE gives about 210°, as
            // hexAndHueFollowEachOther checks.
            compose.onNodeWithText("Hex color (e.g. #2E86DE)").performTextReplacement("#2E86DE")
            shows("Hue 210°")
            compose.onNodeWithText("Tune this color").performClick()
            // bandForHue(210) is 11, and with 20° bands its centre is 11 × 20 = 220°, which is why
            // the label reads 220° and not the typed 210°.
            shows("Band 11 · 220°")
            slide("Lightness", -0.3f)
            compose.onNodeWithText("Save filter").performScrollTo().performClick()
            shows("Your filters")
            // single fails on a missing or duplicated name, so this also proves the save made
            // exactly one preset called New filter.
            val saved = server().presets.single { it.name == "New filter" }
            assertEquals(Daltonizer.Deficiency.DEUTAN to 80, saved.deficiency to saved.severityPct)
            assertEquals(0.5f, saved.hslByBand[4]!!.saturation, 0.01f)
            // Band 11's lightness slide is stored as luminance.
            assertEquals(-0.3f, saved.hslByBand[11]!!.luminance, 0.01f)

            compose.onAllNodesWithText("Edit").onLast().performScrollTo().performClick()
            compose.onNodeWithText("Delete filter").performScrollTo().performClick()
            shows("Your filters")
            // Deleting the new filter must leave the two seeded presets in their creation order.
            assertEquals(listOf("Reds", "Blues"), server().presets.map { it.name })
            assertTrue(compose.onAllNodesWithText("New filter").fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * The preset is added only after the restart, so "✓ Back" can appear only if Retry loads again
     * from the server.
     */
    @Test fun failedLoadShowsRetryWhichLoadsOnceTheServerIsBack() {
        setUp()
        backend.stop()
        ActivityScenario.launch(FilterActivity::class.java).use {
            shows("Couldn't load your filters.")
            backend.start()
            presetCall { FilterPresetRepository.pushCreate(context(), draft("Back"), it) }
            compose.onNodeWithText("Retry").performClick()
            shows("✓ Back")
        }
    }

    @Test fun savedEyeTestOffersItsBaselineUntilItIsAdded() {
        setUp()
        // Gson fills only the fields given here; the green axis percent of 60 becomes the baseline
        // preset's strength below.
        val results = Gson().fromJson("""{"inconclusive":false,"deficiencyType":"Deutan","severity":"Mild","green":{"percent":60}}""", EyeTestPhase.Results::class.java)
        // Both callbacks call done, so the wait ends on failure as well as success; the value is
        // not checked.
        await<Any> { done -> UserDataRepository.saveEyeTestResult(context(), results, object : UserDataRepository.WriteCallback {
            override fun onSaved() = done("saved")
            override fun onError(message: String) = done(message)
        }) }
        ActivityScenario.launch(FilterActivity::class.java).use {
            shows("Deutan baseline")
            compose.onNodeWithText("Add").performClick()
            shows("✓ Deutan baseline")
            // Once the baseline is added, its "From your eye test" suggestion is no longer
            // offered.
            assertTrue(compose.onAllNodesWithText("From your eye test").fetchSemanticsNodes().isEmpty())
        }
        // The added baseline is the only preset, stored as CURATED at the eye test's 60%.
        assertEquals(60 to FilterSource.CURATED, server().presets.single().let { it.severityPct to it.source })
    }

    /**
     * Types into the Message field, sends it and waits for the exact reply text to appear.
     */
    private fun chat(message: String, reply: String) {
        compose.onNodeWithText("Message").performTextInput(message)
        compose.onNodeWithText("Send").performClick()
        shows(reply)
    }

    /**
     * Build with AI opens the studio with no preset. Saving creates a new preset named "AI filter"
     * and finishes the studio.
     */
    @Test fun studioBuildsAFilterByChatAndSavesItAsANewPreset() {
        setUp()
        val studio = tapStarts(Intent(context(), FilterActivity::class.java), "Build with AI")
        ActivityScenario.launch<AiFilterStudioActivity>(studio).use { scenario ->
            chat("make it stronger for red-green", "I switched the correction to protan (red). Unchanged: the strength is already 100%.")
            // The summary line reflects the first turn's switch to protan at full strength.
            shows("Protan · 100%")
            chat("less saturated blues", "I made the blue band (band 12, around 240°) less saturated (saturation -0.2).")
            compose.onNodeWithText("Save filter").performScrollTo().performClick()
            idleUntil { server().presets.isNotEmpty() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        val made = server().presets.single()
        assertEquals("AI filter" to Daltonizer.Deficiency.PROTAN, made.name to made.deficiency)
        // Only band 12 remains, because a chat's band map replaces the whole map rather than
        // merging into it.
        assertEquals(mapOf(12 to BandHsl(0f, -0.2f, 0f)), made.hslByBand)
    }

    /**
     * Opening the studio through a preset's Edit and then Edit with AI must change that same
     * preset: same id and name, only the strength differs.
     */
    @Test fun editWithAiUpdatesThatPreset() {
        val (reds) = setUp("Reds")
        val studio = tapStarts(Intent(context(), FilterActivity::class.java), "Edit", "Edit with AI")
        ActivityScenario.launch<AiFilterStudioActivity>(studio).use { scenario ->
            shows("Deutan · 70%")
            chat("weaker", "I lowered the strength from 70% to 60%.")
            compose.onNodeWithText("Save filter").performScrollTo().performClick()
            // Waits until the server holds the lowered strength before checking that the studio
            // finished.
            idleUntil { server().presets.single().severityPct == 60 }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        assertEquals(listOf(Triple(reds.id, "Reds", 60)), server().presets.map { Triple(it.id, it.name, it.severityPct) })
    }
}

/**
 * Calls the filter helpers directly, with no backend and no screen.
 */
@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {
    /**
     * onHexTyped changes the hue only for text that parses as a full colour. setHue writes the hue
     * back as #RRGGBB.
     */
    @Test fun hexAndHueFollowEachOther() {
        val hue = mutableFloatStateOf(0f)
        val hex = mutableStateOf("")
        onHexTyped(hex, hue, "#2E86DE")
        assertEquals(210f, hue.floatValue, 0.5f)
        // "#2E8" is incomplete: the text is kept as typed and the hue stays at 210, so a partial
        // entry is not taken as a colour.
        onHexTyped(hex, hue, "#2E8")
        assertEquals("#2E8" to 210f, hex.value to hue.floatValue)
        // The leading # is optional: "00ff00" gives hue 120.
        onHexTyped(hex, hue, "00ff00")
        assertEquals(120f, hue.floatValue, 0.5f)
        // Hue 240 is written as fully saturated blue, #0000FF.
        setHue(hue, hex, 240f)
        assertEquals("#0000FF", hex.value)
        // Round trip: the hex written for 30° parses back to 30° within half a degree.
        setHue(hue, hex, 30f)
        onHexTyped(hex, hue, hex.value)
        assertEquals(30f, hue.floatValue, 0.5f)
    }

    /**
     * Bands are 20° wide, 18 in all. 209/20 = 10.45 rounds to 10, and 210/20 = 10.5 rounds up to
     * 11. 350 rounds to 18 and wraps to 0; -30 is 330°, giving 16.5 and so 17; 370 wraps to 10°
     * and band 1.
     */
    @Test fun bandForHueRoundsToTheNearestBandAndWraps() {
        assertEquals(listOf(0, 1, 10, 11, 0, 17, 1), listOf(0f, 10f, 209f, 210f, 350f, -30f, 370f).map { FilterPreview.bandForHue(it) })
    }

    /**
     * The activeId "gone" names no preset, so activePreset falls back to the first preset.
     * normalized also writes that fallback into activeId and turns preset a's missing hslByBand
     * into an empty map.
     */
    @Test fun collectionFallsBackToTheFirstPresetAndNormalisesMissingBands() {
        val json = """{"presets":[{"id":"a","name":"A","deficiency":"DEUTAN","severityPct":50,"source":"MANUAL","savedAtMs":1},
            {"id":"b","name":"B","deficiency":"PROTAN","severityPct":20,"source":"CURATED","savedAtMs":2,"hslByBand":{"3":{"hue":0.1}}}],"activeId":"gone"}"""
        val raw = Gson().fromJson(json, FilterCollection::class.java)
        assertEquals("a", raw.activePreset?.id)
        val clean = raw.normalized()
        assertEquals("a", clean.activeId)
        assertEquals(emptyMap<Int, BandHsl>(), clean.presets[0].hslByBand)
        // A valid activeId survives normalisation.
        assertEquals("b", clean.copy(activeId = "b").normalized().activePreset?.id)
        // With no presets there is nothing to fall back to, so activeId stays null.
        assertNull(FilterCollection().normalized().activeId)
        // A disabled collection yields a disabled profile even when it has no presets.
        assertEquals(false, FilterCollection(enabled = false).activeProfile(5L).enabled)
    }

    /**
     * parseResponse rejects blank replies and keeps the current profile when no filter comes back.
     * It clamps strength to 0..100, keeps the current deficiency for an unknown name, and marks a
     * changed profile MANUAL.
     */
    @Test fun chatResponseNeedsAReplyClampsSeverityAndReplacesTheWholeBandMap() {
        val current = FilterProfile(Daltonizer.Deficiency.DEUTAN, 50, true, FilterSource.CURATED, 1L, mapOf(1 to BandHsl(0.1f)))
        fun parse(json: String) = FilterChatRepository.parseResponse(JsonParser.parseString(json).asJsonObject, current)
        // A reply of only spaces counts as empty and throws, even when a valid filter comes with
        // it.
        assertEquals("Empty AI reply", runCatching { parse("""{"reply":"  ","filter":{"severityPct":10}}""") }.exceptionOrNull()?.message)
        // With no filter object the current profile comes back unchanged, its CURATED source
        // included.
        assertEquals(current, parse("""{"reply":"Nothing changed."}""").profile)
        assertEquals(100, parse("""{"reply":"ok","filter":{"severityPct":150}}""").profile.severityPct)
        // The strength of -5 clamps to 0. "NOPE" is not a deficiency, so DEUTAN is kept. The old
        // band 1 entry is dropped because the new map replaces it.
        val low = parse("""{"reply":"ok","filter":{"severityPct":-5,"deficiency":"NOPE","hslByBand":{"12":{"hue":0,"saturation":-0.2,"luminance":0}}}}""").profile
        assertEquals(0, low.severityPct)
        assertEquals(Daltonizer.Deficiency.DEUTAN, low.deficiency)
        assertEquals(mapOf(12 to BandHsl(0f, -0.2f, 0f)), low.hslByBand)
        assertEquals(FilterSource.MANUAL, low.source)
    }

    /**
     * paintFor gives no paint for a null profile, a disabled one, deficiency NONE or strength 0,
     * so those cases draw unfiltered.
     */
    @Test fun correctionPaintIsNullWhenOffNoneOrZero() {
        val on = FilterProfile(Daltonizer.Deficiency.DEUTAN, 60, true, FilterSource.MANUAL, 0L)
        listOf(null, on.copy(enabled = false), on.copy(deficiency = Daltonizer.Deficiency.NONE), on.copy(severityPct = 0))
            .forEach { assertNull(FilterApply.paintFor(it)) }
        assertNotNull(FilterApply.paintFor(on)?.colorFilter)
        // correctionFilter takes the strength as a fraction. NONE at full strength and any
        // deficiency at 0 give no filter; TRITAN at 0.5 gives one.
        assertNull(FilterPreview.correctionFilter(Daltonizer.Deficiency.NONE, 1f))
        assertNull(FilterPreview.correctionFilter(Daltonizer.Deficiency.TRITAN, 0f))
        assertNotNull(FilterPreview.correctionFilter(Daltonizer.Deficiency.TRITAN, 0.5f))
    }
}
