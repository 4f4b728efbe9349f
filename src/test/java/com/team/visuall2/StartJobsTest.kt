/*
 * Robolectric tests of the sign-in flow, one class per activity. Each drives the screen by its
 * visible texts. It then checks the activity started next through shadowOf, the stored flags
 * through prefs(), and the error messages shown. The "isLoggedIn" flag ties them together: login
 * and register set it, and WelcomeActivity goes straight to HomeActivity when it is already true.
 */
package com.team.visuall2

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


/**
 * Finds a field by its label text and types into it; performTextInput adds to what the field
 * already holds.
 */
private fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.fill(label: String, text: String) =
    onNodeWithText(label).performTextInput(text)

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test fun welcomeShowsItsScreenAndSignedInUserGoesHome() {
        // setup runs the activity up to resumed; with no stored flag it stays open and starts
        // nothing.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertFalse(welcome.isFinishing)
        assertEquals(null, shadowOf(welcome).nextStartedActivity)

        // commit writes synchronously, so the second instance built below sees the flag.
        prefs().edit().putBoolean("isLoggedIn", true).commit()
        val again = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // With the flag set, Welcome forwards to HomeActivity and finishes itself.
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    @get:org.junit.Rule val rule = createAndroidComposeRule<WelcomeActivity>()

    @Test fun showsTitleAndBothActions() {
        listOf(R.string.welcome_title, R.string.welcome_subtitle, R.string.action_login, R.string.action_create_account)
            .forEach { rule.onNodeWithText(rule.activity.getString(it)).assertExists() }
        rule.onNodeWithText(rule.activity.getString(R.string.action_login)).performClick()
        // Tapping the login action starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:org.junit.Rule val rule = createAndroidComposeRule<LoginActivity>()

    /**
     * More than one node carries the login label, so the last one is tapped, scrolled into view
     * first.
     */
    private fun submit() = rule.onAllNodesWithText(rule.activity.getString(R.string.action_login)).onLast().performScrollTo().performClick()

    @Test fun rejectsEmptyAndMalformedFieldsThenSignsIn() {
        submit()
        // An empty submit shows the messages for both fields at once.
        rule.onNodeWithText("Enter your email").assertExists()
        rule.onNodeWithText("Enter your password").assertExists()
        rule.fill("Email", "not-an-email")
        rule.fill("Password", "secret")
        submit()
        // A malformed address blocks sign-in even with a password present, so the flag stays
        // false.
        rule.onNodeWithText("Enter a valid email address").assertExists()
        assertFalse(prefs().getBoolean("isLoggedIn", false))

        rule.onNodeWithText("not-an-email").performTextInput("@example.org")
        submit()
        assertTrue(prefs().getBoolean("isLoggedIn", false))
        assertEquals("not-an-email@example.org", prefs().getString("emailLoggedIn", null))
        assertEquals(HomeActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:org.junit.Rule val rule = createAndroidComposeRule<RegisterActivity>()

    /**
     * As with login, the last node with the create-account label is the one tapped.
     */
    private fun submit() = rule.onAllNodesWithText(rule.activity.getString(R.string.action_create_account)).onLast().performScrollTo().performClick()

    @Test fun emptyFormShowsEachErrorAndGoodInputSignsIn() {
        submit()
        // An empty form shows one message for each of the four fields.
        listOf("Enter your name", "Enter your email", "Enter a password", "Confirm your password")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.fill("Name", "Ada")
        rule.fill("Email", "ada@example.org")
        rule.fill("Password", "secret")
        rule.fill("Confirm password", "other")
        submit()
        // Mismatched passwords block sign-in, though every field is filled.
        rule.onNodeWithText("Passwords don't match").assertExists()
        assertFalse(prefs().getBoolean("isLoggedIn", false))
        // performTextReplacement replaces the whole field, whereas fill would append to "other".
        rule.onNodeWithText("Confirm password").performTextReplacement("secret")
        submit()
        assertTrue(prefs().getBoolean("isLoggedIn", false))
        assertEquals("Ada", prefs().getString("nameLoggedIn", null))
        // A new account goes to PlansActivity rather than HomeActivity, with the name stored as
        // nameLoggedIn.
        assertEquals(PlansActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:org.junit.Rule val rule = createAndroidComposeRule<PlansActivity>()

    @Test fun tapSavesTheChoiceAndReturnsThePlanType() {
        val name = rule.activity.getString(R.string.plan_family_name)
        // Tapping a plan by its name returns RESULT_OK with plan_type "family", saves the name
        // shown, and finishes the activity.
        rule.onNodeWithText(name).performClick()
        val shadow = shadowOf(rule.activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("family", shadow.resultIntent.getStringExtra("plan_type"))
        assertEquals(name, prefs().getString("selected_plan_name", null))
        assertTrue(rule.activity.isFinishing)
    }
}
