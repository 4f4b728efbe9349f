package com.team.visuall2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class WelcomeActivity : ComponentActivity() {

    companion object {
        private const val PREF_NAME = "VisuAllPrefs"
        private const val KEY_IS_LOGGED_IN = "isLoggedIn"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A logged-in user never sees the welcome screen; returning here skips setContent, so
        // nothing is composed.
        if (isUserLoggedIn()) {
            redirectToHome()
            return
        }

        setContent {
            WelcomeScreen(
                onLogin = {
                    startActivity(Intent(this, LoginActivity::class.java))
                },
                onRegister = {
                    startActivity(Intent(this, RegisterActivity::class.java))
                }
            )
        }
    }

    // ── Check if user is already logged in ───────────────────────────────────
    private fun isUserLoggedIn(): Boolean {
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install shows the welcome screen.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    // ── Navigate directly to Home ────────────────────────────────────────────
    private fun redirectToHome() {
        val intent = Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops this task, so Back from Home cannot return here.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }
}
