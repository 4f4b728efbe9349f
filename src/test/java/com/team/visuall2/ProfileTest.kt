/*
 * Tests the profile, edit-profile and eye test history screens under Robolectric against a Backend
 * rule, plus the reset, delete and offline history flows through the repositories. Top-level
 * helpers build EyeTestPhase.Results with chosen red, green and blue scores, and record or fetch
 * history entries by blocking on repository callbacks. ProfileJobsTest stores account fields in
 * prefs(), launches activities and follows the Intents they start through the application's
 * shadow. It then checks the screen, SharedPreferences, copied files or the server.
 * ProfileRulesTest covers the editor's empty-field errors and the day grouping of cached history
 * entries while the server is stopped.
 */
package com.team.visuall2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.team.visuall2.api.EyeTestHistoryEntry
import com.team.visuall2.api.EyeTestHistoryRepository
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.HistoryFilterContext
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.AxisOutcome
import com.team.visuall2.eyetest.ConeType
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.eyetest.ScreeningOutcome
import com.team.visuall2.eyetest.Severity
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.offline.OfflineStore
import com.team.visuall2.offline.PendingQueue
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourPrefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/**
 * Every axis is Mild and labelled with its cone's name; only the percentage varies, and that
 * percentage is the score the history list shows.
 */
private fun axis(cone: ConeType, percent: Int) = AxisOutcome(cone, cone.name, Severity.Mild, percent, null, emptyList(), null, 0, 0, 0, true)

/**
 * red, green and blue fill the Protan, Deutan and Tritan axes in that order. diagnosis is the
 * run's label on the history screen, while the headline cone is always Deutan.
 */
private fun results(diagnosis: String, red: Int, green: Int, blue: Int) = EyeTestPhase.Results(
    diagnosis, ConeType.Deutan, Severity.Mild, false, null, axis(ConeType.Protan, red), axis(ConeType.Deutan, green),
    axis(ConeType.Tritan, blue), ScreeningOutcome(true, 0, 0, emptyList()), emptyList(), emptyList(), 0L, 0L, 0L, "1")

/**
 * Returns "saved" or "error: " plus the message, so an assertEquals against "saved" shows any
 * failure's text.
 */
private fun record(results: EyeTestPhase.Results, filterContext: HistoryFilterContext? = null) = await<String> { done ->
    EyeTestHistoryRepository.record(context(), results, filterContext, object : EyeTestHistoryRepository.WriteCallback {
        override fun onSaved() = done("saved")
        override fun onError(message: String) = done("error: $message")
    })
}

/**
 * Returns the entry list on success or the error message as a String, so callers cast the result
 * to List.
 */
private fun fetchHistory() = await<Any> { done ->
    EyeTestHistoryRepository.fetch(context(), object : EyeTestHistoryRepository.ListCallback {
        override fun onLoaded(entries: List<EyeTestHistoryEntry>) = done(entries)
        override fun onError(message: String) = done(message)
    })
}

/** The Intent the app last started (shared by all its Activities). */
private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Server rule outside, Compose rule inside, as in the other test classes, so the server can be
     * stopped and restarted mid-test.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Scrolls the node into view before tapping, so rows lower in the profile list can be reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to ten seconds. Each poll first runs idleUntil with a condition already met,
     * then looks for the text, because history loads after the screen appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        idleUntil { true }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * nameLoggedIn is the key the profile and home screens read the display name from, and the key
     * the name editor writes.
     */
    private fun signInAs(name: String) {
        signIn()
        // commit writes synchronously, so the name is stored before any screen launches.
        prefs().edit().putString("nameLoggedIn", name).commit()
        TourPrefs.markSeen(context(), PageTours.KEY_PROFILE)
    }

    /**
     * Only the home tour is marked seen, so the profile tour runs here; plan name and price come
     * straight from prefs.
     */
    @Test fun homeOpensTheProfileWithTheAccountThePlanAndTheTour() {
        signIn()
        prefs().edit().putString("nameLoggedIn", "Ada Lovelace").putString("selected_plan_name", "Family")
            .putString("selected_plan_price", "$9.99 / month").commit()
        TourPrefs.markSeen(context(), PageTours.KEY_HOME)
        // "A" is the home screen's avatar initial, the first letter of the stored name; tapping it
        // opens the profile.
        ActivityScenario.launch(HomeActivity::class.java).use { compose.onNodeWithText("A").performClick() }
        ActivityScenario.launch<ProfileActivity>(nextStarted()).use {
            // The profile shows the name, the signed-in email, the name's two initials and the
            // stored plan.
            listOf("Ada Lovelace", "ada@example.org", "AL", "Family", "$9.99 / month").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Your photo").assertExists()
            // Next moves the tour to its account settings step; Got it ends the tour and records
            // it as seen.
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText("Account settings").assertExists()
            compose.onNodeWithText("Got it").performClick()
            assertTrue(TourPrefs.seen(context(), PageTours.KEY_PROFILE))
        }
    }

    /**
     * Nests home, profile and editor so that finishing the editor returns through both screens,
     * each of which must show the new name.
     */
    @Test fun editedNameIsSavedAndShownOnReturn() {
        signInAs("Ada")
        TourPrefs.markSeen(context(), PageTours.KEY_HOME)
        ActivityScenario.launch(HomeActivity::class.java).use { home ->
            ActivityScenario.launch(ProfileActivity::class.java).use { profile ->
                click("Edit name")
                ActivityScenario.launch<EditProfileActivity>(nextStarted()).use { edit ->
                    compose.onNodeWithText("Full name").performTextReplacement("Grace Hopper")
                    click("Save")
                    // A valid name finishes the editor.
                    edit.onActivity { assertTrue(it.isFinishing) }
                }
                // Moving to STARTED and then RESUMED replays returning to the profile, which must
                // reread the name and its initials.
                profile.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                compose.onNodeWithText("Grace Hopper").assertExists()
                compose.onNodeWithText("GH").assertExists()
            }
            // Home likewise picks up the new name in its greeting and avatar initial.
            home.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Hello, Grace Hopper").assertExists()
            compose.onNodeWithText("G").assertExists()
        }
        assertEquals("Grace Hopper", prefs().getString("nameLoggedIn", null))
    }

    /**
     * A mismatched confirmation keeps the editor open; a matching one toasts and finishes it.
     */
    @Test fun passwordChangeShowsAMismatchThenIsAccepted() {
        signInAs("Ada")
        ActivityScenario.launch(ProfileActivity::class.java).use { click("Forgot password") }
        ActivityScenario.launch<EditProfileActivity>(nextStarted()).use { edit ->
            compose.onNodeWithText("Current password").performTextInput("old-secret")
            compose.onNodeWithText("New password").performTextInput("new-secret")
            compose.onNodeWithText("Confirm new password").performTextInput("other")
            click("Save")
            // The mismatch error leaves the Activity resumed, not finishing.
            compose.onNodeWithText("Passwords don't match").assertExists()
            assertEquals(Lifecycle.State.RESUMED, edit.state)
            compose.onNodeWithText("Confirm new password").performTextReplacement("new-secret")
            click("Save")
            assertEquals("Password changed", ShadowToast.getTextOfLatestToast())
            edit.onActivity { assertTrue(it.isFinishing) }
        }
    }

    /**
     * The picked image is copied into filesDir and its path stored under avatarUrl. The initials
     * then give way to the photo, also on a fresh launch.
     */
    @Test fun pickedPhotoIsCopiedShownAndKeptForTheNextStart() {
        signInAs("Ada Lovelace")
        val picked = File(context().cacheDir, "picked.png")
        // Writes a small PNG for the picker to return.
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(ProfileActivity::class.java).use { profile ->
            compose.onNodeWithText("AL").performClick()
            profile.onActivity {
                // Tapping the initials asks for any image with ACTION_GET_CONTENT. receiveResult
                // delivers the file URI as if the user had chosen it.
                val pick = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
                assertEquals("image/*", pick.intent.type)
                shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            // Waits for the stored path before checking the copy.
            idleUntil { prefs().getString("avatarUrl", null) != null }
            val kept = File(prefs().getString("avatarUrl", null)!!)
            // The copy sits directly in filesDir and matches the picked file byte for byte.
            assertEquals(context().filesDir, kept.parentFile)
            assertArrayEquals(picked.readBytes(), kept.readBytes())
            compose.onNodeWithText("AL").assertDoesNotExist()
        }
        // A new launch still shows the photo, so the stored path is read at start.
        ActivityScenario.launch(ProfileActivity::class.java).use { compose.onNodeWithText("AL").assertDoesNotExist() }
    }

    /**
     * One run is recorded with a filter context on this device and one under another device id.
     * The list shows both, and the kind and device filters each hide one.
     */
    @Test fun historyShowsBothRunsWithTagsAndScoresAndBothFiltersNarrowThem() {
        signInAs("Ada")
        assertEquals("saved", record(results("Deutan", 91, 42, 96), HistoryFilterContext("Evening", Daltonizer.Deficiency.DEUTAN, 60)))
        // Swapping deviceId in VisuAllDevice before the second record makes that run count as from
        // another device. The original id is put back so this process is "This device" again.
        val devices = context().getSharedPreferences("VisuAllDevice", 0)
        val mine = devices.getString("deviceId", null)
        devices.edit().putString("deviceId", "other-phone").commit()
        assertEquals("saved", record(results("Protan", 35, 88, 97)))
        devices.edit().putString("deviceId", mine).commit()

        ActivityScenario.launch(ProfileActivity::class.java).use { click("Eye test history") }
        ActivityScenario.launch<EyeTestHistoryActivity>(nextStarted()).use {
            waitFor("Today")
            // Evening and Filter on come from the first run's filter context; Other device and the
            // 35% and 88% scores belong to the second run.
            listOf("Evening", "Filter on", "91%", "42%", "Protan", "Other device", "35%", "88%").forEach { compose.onNodeWithText(it).assertExists() }
            // Filter checks keeps only runs with a filter context, and Eye tests only those
            // without.
            compose.onNodeWithText("Filter checks").performClick()
            compose.onNodeWithText("Evening").assertExists()
            compose.onNodeWithText("Protan").assertDoesNotExist()
            compose.onNodeWithText("Eye tests").performClick()
            compose.onNodeWithText("Evening").assertDoesNotExist()
            compose.onNodeWithText("Protan").assertExists()
            // Eye tests plus This device leaves nothing, since the only plain run came from the
            // other id; switching to Other devices brings it back.
            compose.onNodeWithText("This device").performClick()
            compose.onNodeWithText("Nothing matches these filters.").assertExists()
            compose.onNodeWithText("Other devices").performClick()
            compose.onNodeWithText("Protan").assertExists()
        }
    }

    /**
     * With the server down and nothing cached the history fails to load. After the restart, Try
     * again fetches the empty history.
     */
    @Test fun historyWithTheServerDownAndNothingCachedFailsThenTryAgainLoads() {
        signInAs("Ada")
        backend.stop()
        ActivityScenario.launch(EyeTestHistoryActivity::class.java).use {
            waitFor("Couldn't load your history.")
            backend.start()
            compose.onNodeWithText("Try again").performClick()
            waitFor("No eye tests yet.")
        }
    }

    /**
     * A run recorded offline is queued. After sync, sending the same entry again must succeed
     * without adding a copy, and the server keeps the entry's own id and taken time.
     */
    @Test fun aRunRecordedOfflineKeepsItsIdAndTimeAndARetryAddsNoCopy() {
        signInAs("Ada")
        backend.stop()
        // Recording while the server is down still reports saved, because the run goes into
        // PendingQueue.
        assertEquals("saved", record(results("Deutan", 90, 40, 95)))
        // The queued operation carries the entry built at record time, id and takenAtMs included.
        val entry = PendingQueue.operations(context()).single().historyEntry!!
        // The short sleep moves the clock past takenAtMs, so a time stamped again at sync would
        // fail the final check.
        Thread.sleep(50)
        backend.start()
        syncAndWait()
        // An answer lost on the way back: the same entry is sent again.
        assertEquals("saved", await<String> { done ->
            EyeTestHistoryRepository.push(context(), entry, object : EyeTestHistoryRepository.WriteCallback {
                override fun onSaved() = done("saved")
                override fun onError(message: String) = done("error: $message")
            })
        })
        // Exactly one entry comes back, with the id and time it was given offline.
        assertEquals(listOf(entry.id to entry.takenAtMs), (fetchHistory() as List<*>).map { (it as EyeTestHistoryEntry).id to it.takenAtMs })
    }

    /**
     * Saves a calibration, an eye test result, a history run and a preset, then uses the three
     * profile rows, waiting for each row's own toast before the next.
     */
    @Test fun resetAndDeletesAreGoneOnTheServer() {
        signInAs("Ada")
        assertEquals("saved", saveCalibration())
        assertEquals("saved", await<String> { done ->
            UserDataRepository.saveEyeTestResult(context(), results("Deutan", 90, 40, 95), object : UserDataRepository.WriteCallback {
                override fun onSaved() = done("saved")
                override fun onError(message: String) = done("error: $message")
            })
        })
        assertEquals("saved", record(results("Deutan", 90, 40, 95)))
        presetCall { FilterPresetRepository.create(context(), draft(), it) }

        ActivityScenario.launch(ProfileActivity::class.java).use {
            listOf("Reset screen check" to "Screen check reset", "Delete eye test data" to "Eye test data deleted",
                "Delete saved filters" to "Saved filters deleted").forEach { (row, told) ->
                click(row)
                idleUntil { ShadowToast.getTextOfLatestToast() == told }
            }
            // The history delete must also reach the server's list.
            idleUntil { (fetchHistory() as List<*>).isEmpty() }
        }
        // Deleting the offline cache makes the following reads come from the server, not from
        // locally kept copies.
        File(context().filesDir, "offline-cache").deleteRecursively()
        val data = fetchUserData() as UserDataRepository.UserData
        assertNull(data.calibration)
        assertNull(data.eyeTest)
        // Each reset row cleared its server data: no calibration, no eye test and no presets.
        assertEquals(emptyList<Any>(), (fetchFilters() as FilterCollection).presets)
    }

    /**
     * Log out removes every account and plan key, the avatar path included, and starts Welcome as
     * a fresh task. Another account signing in afterwards sees none of the old plan.
     */
    @Test fun logOutClearsTheAccountAndLandsOnWelcome() {
        signInAs("Ada")
        prefs().edit().putString("selected_plan_type", "family").putString("selected_plan_name", "Family")
            .putString("selected_plan_price", "$9.99 / month").putString("avatarUrl", "/ada.jpg").commit()
        ActivityScenario.launch(ProfileActivity::class.java).use { click("Log out") }
        listOf("isLoggedIn", "emailLoggedIn", "nameLoggedIn", "selected_plan_type", "selected_plan_name", "selected_plan_price", "avatarUrl")
            .forEach { assertFalse(it, prefs().contains(it)) }
        val welcome = nextStarted()
        // CLEAR_TASK together with NEW_TASK drops the back stack, so Back cannot return to the
        // profile.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, welcome.flags)
        ActivityScenario.launch<WelcomeActivity>(welcome).use {
            compose.onNodeWithText(context().getString(R.string.action_create_account)).assertExists()
        }
        // A new sign-in with another email must not inherit the previous account's plan.
        signIn("bob@example.org")
        ActivityScenario.launch(ProfileActivity::class.java).use {
            compose.onNodeWithText("bob@example.org").assertExists()
            assertTrue(compose.onAllNodesWithText("Family").fetchSemanticsNodes().isEmpty())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Builds the editor Intent directly with its edit type, "password" or "name", and its starting
     * value, without going through the profile screen.
     */
    private fun edit(editType: String, initialValue: String) =
        Intent(context(), EditProfileActivity::class.java)
            .putExtra(EditProfileActivity.EXTRA_EDIT_TYPE, editType).putExtra(EditProfileActivity.EXTRA_INITIAL_VALUE, initialValue)

    /**
     * Each empty field shows its own message, and typing into one clears only that message.
     */
    @Test fun emptyFieldsEachGetTheirErrorAndNothingIsSaved() {
        signIn()
        ActivityScenario.launch<EditProfileActivity>(edit("password", "")).use {
            compose.onNodeWithText("Save").performClick()
            listOf("Enter your current password", "Enter a new password", "Confirm your new password")
                .forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Current password").performTextInput("x")
            compose.onNodeWithText("Enter your current password").assertDoesNotExist()
            compose.onNodeWithText("Enter a new password").assertExists()
        }
        ActivityScenario.launch<EditProfileActivity>(edit("name", "Ada")).use { edit ->
            compose.onNodeWithText("Full name").performTextReplacement("  ")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Enter your name").assertExists()
            assertEquals(Lifecycle.State.RESUMED, edit.state)
        }
        // nameLoggedIn is still unset, so the failed name save stored nothing.
        assertNull(prefs().getString("nameLoggedIn", null))
    }

    /**
     * The tall screen qualifier lets all seven rows fit at once, so every node is composed and has
     * bounds to compare.
     */
    @Config(qualifiers = "w360dp-h1200dp")
    @Test fun historyGroupsRunsByDayNewestFirst() {
        signIn()
        // Midnight at the start of today, in the local time zone.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // A fixed past day at noon, well before yesterday.
        val march5 = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 12, 0) }.timeInMillis
        fun entry(id: String, diagnosis: String, at: Long) = EyeTestHistoryEntry(id, "d", true, false, null, results(diagnosis, 1, 2, 3), at)
        OfflineStore.updateHistory(context()) {
            // The entries are cached out of order: two today, one a minute before midnight (and so
            // yesterday), and one older. The screen must sort and group them.
            it.copy(fetched = listOf(entry("a", "Older", march5), entry("b", "Late today", today + 60_000), entry("c", "Yesterday's", today - 60_000), entry("d", "Early today", today)))
        }
        // With the server stopped, the screen can only show the cached entries.
        backend.stop()
        ActivityScenario.launch(EyeTestHistoryActivity::class.java).use {
            compose.waitUntil(10_000) { idleUntil { true }; compose.onAllNodesWithText("Today").fetchSemanticsNodes().isNotEmpty() }
            // Headings and titles must run top to bottom in this order: today's runs newest first,
            // then yesterday, then the older day under its full date heading.
            val order = listOf("Today", "Late today", "Early today", "Yesterday", "Yesterday's", "Tuesday, March 5, 2024", "Older")
                .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            // Sorting the tops changes nothing only if the nodes already appear in this order.
            assertEquals(order.sorted(), order)
        }
    }
}
