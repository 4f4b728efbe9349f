/*
 * Robolectric end-to-end tests of BrowserActivity against a local server. Each test signs in,
 * marks the home and browser tours seen and creates presets on the server, then drives the Compose
 * UI and checks the shadowed WebView. They cover the address bar, the navigation buttons, the
 * filter bar's modes and their effect on the WebView's layer type, preset picks saved to the
 * server, and a failed load that recovers through Retry.
 */
package com.team.visuall2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Order 0 starts the server and points apiBaseUrl at it before the Compose rule is applied.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Runs the main looper, where the filter loads answer, until some node shows exactly this
     * text.
     */
    private fun shows(text: String) = idleUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The address bar is the one node that takes text; replacing it and sending the IME action
     * submits it.
     */
    private fun go(input: String) = compose.onNode(hasSetTextAction()).run { performTextReplacement(input); performImeAction() }

    /**
     * Depth-first search of the view tree for the first WebView, so the test doesn't depend on how
     * the activity nests it.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
    private fun ActivityScenario<BrowserActivity>.webView(): WebView {
        var view: WebView? = null
        onActivity { view = it.window.decorView.webView() }
        return view!!
    }

    private fun setUp(vararg names: String): List<FilterPreset> {
        signIn()
        listOf(PageTours.KEY_HOME, PageTours.KEY_BROWSER).forEach { TourPrefs.markSeen(context(), it) }
        // Creates each named preset on the server and waits for the answer; the cast fails the
        // test if anything but a FilterPreset comes back.
        return names.map { presetCall { c -> FilterPresetRepository.create(context(), draft(it), c) } as FilterPreset }
    }

    @Test fun fromHomeBrowseStepThroughHistoryAndWorkTheFilterBar() {
        val (reds, blues) = setUp("Reds", "Blues")
        writeCall { FilterPresetRepository.saveSelection(context(), null, true, it) }
        // Home is launched only to take the intent its Browser tile starts; that intent then
        // launches BrowserActivity.
        val intent = ActivityScenario.launch(HomeActivity::class.java).use { scenario ->
            compose.onNodeWithText("Browser").performScrollTo().performClick()
            var next: Intent? = null
            scenario.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }
        ActivityScenario.launch<BrowserActivity>(intent).use { scenario ->
            shows("Reds · Deutan · 70%")
            val web = scenario.webView()
            val page = shadowOf(web)
            assertEquals("https://www.google.com", page.lastLoadedUrl)
            // In these tests a hardware layer goes with a filter being drawn and LAYER_TYPE_NONE
            // with no filter.
            assertEquals(View.LAYER_TYPE_HARDWARE, web.layerType)
            shows("Deutan correction · 70%")

            // Entries are pushed into the shadow's history so Back and Forward have pages to move
            // between.
            page.pushEntryToHistory("https://www.google.com")
            go("example.org")
            assertEquals("https://example.org", page.lastLoadedUrl)
            page.pushEntryToHistory("https://example.org")
            listOf("Back", "Forward", "Refresh").forEach { compose.onNodeWithContentDescription(it).performClick() }
            // Each button made its WebView call exactly once.
            assertEquals(listOf(1, 1, 1), listOf(page.goBackInvocations, page.goForwardInvocations, page.reloadInvocations))

            tap("Off")
            assertEquals(View.LAYER_TYPE_NONE, web.layerType)
            shows("Normal mode (no filter)")
            tap("Whole screen")
            assertEquals(View.LAYER_TYPE_HARDWARE, web.layerType)

            tap("Reds · Deutan · 70%")
            tap("Blues")
            shows("Blues · Deutan · 70%")
            // The pick is saved on the server too, as reading the collection back shows.
            idleUntil { (fetchFilters() as FilterCollection).activeId == blues.id }

            tap("Blues · Deutan · 70%")
            tap("Custom…")
            scenario.onActivity { assertEquals(FilterActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
            // The selection changes on the server while the filter editor would be open; the pause
            // and resume below must reload it.
            writeCall { FilterPresetRepository.saveSelection(context(), reds.id, null, it) }
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            shows("Reds · Deutan · 70%")

            // The first back press takes the page back, raising goBackInvocations to 2; the second
            // finishes the activity.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertEquals(2, page.goBackInvocations)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        }
    }

    @Test fun fullUrlIsKeptAndWordsAreSearched() {
        setUp()
        ActivityScenario.launch(BrowserActivity::class.java).use { scenario ->
            val page = shadowOf(scenario.webView())
            go("http://example.com/a")
            assertEquals("http://example.com/a", page.lastLoadedUrl)
            go("red & green")
            // Text that isn't a URL becomes a Google search in form encoding: spaces as + and & as
            // %26.
            assertEquals("https://www.google.com/search?q=red+%26+green", page.lastLoadedUrl)
            shows("Loading https://www.google.com/search?q=red+%26+green…")
        }
    }

    /**
     * A simulation replaces the correction, picking another simulation switches to it, and picking
     * the checked one returns to Normal mode while the preset stays shown.
     */
    @Test fun simulationTurnsTheCorrectionOffSwitchesAndEndsWhenPickedAgain() {
        setUp("Reds")
        writeCall { FilterPresetRepository.saveSelection(context(), null, true, it) }
        ActivityScenario.launch(BrowserActivity::class.java).use { scenario ->
            val web = scenario.webView()
            shows("Deutan correction · 70%")
            tap("Reds · Deutan · 70%")
            tap("Simulate Protan (Red-Blind)")
            shows("Simulating Protan vision")
            assertEquals(View.LAYER_TYPE_HARDWARE, web.layerType)
            tap("Simulate Protan (Red-Blind)")
            tap("Simulate Deutan (Green-Blind)")
            shows("Simulating Deutan vision")
            tap("Simulate Deutan (Green-Blind)")
            // The open menu marks the active simulation with a check; tapping that entry ends it.
            tap("✓ Simulate Deutan (Green-Blind)")
            shows("Normal mode (no filter)")
            assertEquals(View.LAYER_TYPE_NONE, web.layerType)
            assertTrue(compose.onAllNodesWithText("Reds · Deutan · 70%").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun failedFilterLoadShowsRetryWhichLoadsOnceTheServerIsBack() {
        setUp()
        // The server is down at launch, so the first filter load fails.
        backend.stop()
        ActivityScenario.launch(BrowserActivity::class.java).use {
            shows("Couldn't load your filter.")
            backend.start()
            // Puts a preset on the restarted server, whose store began empty, so Retry has a
            // filter to load.
            presetCall { FilterPresetRepository.pushCreate(context(), draft("Back"), it) }
            tap("Retry")
            shows("Back · Deutan · 70%")
        }
    }
}
