/*
 * Decides on launch whether to show a welcome page or skip straight to the home screen, based on a
 * login flag saved in private shared preferences. onCreate reads the flag before any UI is set.
 * When the flag is true, it starts HomeActivity in a fresh task and finishes, so nothing is
 * composed. Otherwise WelcomeScreen gets two callbacks that open the login or registration screen,
 * and PillButton draws both buttons.
 */
package com.team.visuall2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme

class WelcomeActivity : ComponentActivity() {

    companion object {
        /**
         * The file name and key must match wherever the login flag is written; otherwise this
         * check always reads the default of false.
         */
        private const val PREF_NAME = "VisuAllPrefs"
        private const val KEY_IS_LOGGED_IN = "isLoggedIn"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The check runs before setContent, and the return skips composing, so a logged-in user
        // never sees a frame of the welcome page.
        if (isUserLoggedIn()) {
            redirectToHome()
            return
        }

        setContent {
            // Login and registration are started on top of this activity without finishing it, so
            // pressing back from either returns to the welcome page.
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
        // A missing key yields false, so a fresh install or cleared data lands on the welcome
        // page.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    // ── Navigate directly to Home ────────────────────────────────────────────
    private fun redirectToHome() {
        val intent = Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TASK combined with NEW_TASK empties the current task before Home starts, so
            // back from Home cannot return to this activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        // Finishing here also covers the case where the flags are ignored, keeping this activity
        // off the back stack.
        finish()
    }
}

/**
 * Top-level value read once when the file's class loads, then shared by the title and both
 * buttons.
 */
private val Brand = AppTheme.brand

@Composable
fun WelcomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    AppScaffold {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(64.dp))
            Image(
                painter = painterResource(R.mipmap.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(160.dp),
            )
            Text(stringResource(R.string.welcome_title), color = Brand, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.welcome_subtitle),
                color = AppTheme.textSecondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            PillButton(stringResource(R.string.action_login), Brand, Color(0xFFFAFAFA), onClick = onLogin)
            Spacer(Modifier.height(12.dp))
            // Passing Brand as the border gives an outlined button with a transparent fill, in
            // contrast to the filled login button above.
            PillButton(stringResource(R.string.action_create_account), Color.Transparent, Brand, Brand, onClick = onRegister)
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
private fun PillButton(
    text: String,
    background: Color,
    textColor: Color,
    border: Color? = null,
    onClick: () -> Unit,
) {
    // A 999.dp corner radius is far larger than half the button's height, so both ends become full
    // semicircles.
    val shape = RoundedCornerShape(999.dp)
    // Because clickable comes before padding, the whole padded area, not just the text, responds
    // to taps.
    Column(
        Modifier
            .fillMaxWidth()
            .background(background, shape)
            // Outline only when a border color is given
            .then(if (border != null) Modifier.border(2.dp, border, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
