package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.tourTarget

/**
 * Composables that read this outside any provider get LightPalette, so a missing provider shows
 * light colors rather than failing.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

/**
 * Used only as the container color of the disabled loading button.
 */
private val Disabled = Color(0xFFCCCCCC)

/**
 * While loading is true, onBegin cannot be reached, because only the disabled placeholder button
 * is shown.
 */
@Composable
private fun StartPage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onExit: () -> Unit,
    onBegin: () -> Unit,
    loading: Boolean = false,
    isRetake: Boolean = false,
    verify: Boolean = false
) {
    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onExit,
        title = if (verify) "Filter Check" else "Eye Test",
        subtitle = if (verify) "We'll show the plates with your filter applied — this won't change your saved result." else "Color vision assessment using adaptive plates.",
        primaryContent = {
            if (loading) {
                // Disabled placeholder button while loading.
                Button(
                    onClick = {},
                    modifier = Modifier.fillMaxWidth(),
                    enabled = false,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppTheme.brand,
                        disabledContainerColor = Disabled,
                    ),
                ) { Text("Loading…") }
            } else {
                // Order matters: verify is checked before isRetake, so a filter check that is also
                // a retake is still labelled "Start Check".
                PrimaryButton(
                    when {
                        verify -> "Start Check"
                        isRetake -> "Retake Eye Test"
                        else -> "Begin Test"
                    },
                    onBegin,
                    modifier = Modifier.tourTarget("eyetest_begin"),
                )
            }
        },
        body = {
            val pal = LocalEyePalette.current
            Text(
                if (verify)
                    "These are the same plates as the eye test, but shown through your filter. Select the number you see, or \"Nothing\" if you can't. We'll compare how you do against your unfiltered result."
                else
                    "You'll be shown plates with numbers that may be hard to see if you have a color vision deficiency. Select the number you see, or \"Nothing\" if you can't see one. Each plate is timed; missing the timer counts as \"Nothing\".",
                color = pal.textPrimary, fontSize = 14.sp, textAlign = TextAlign.Justify,
            )
        },
    )
}

/**
 * Each entry in reasons becomes one bullet line. An empty list leaves the body blank, but both
 * buttons are still shown.
 */
@Composable
private fun DriftPage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    reasons: List<String>,
    onRecalibrate: () -> Unit,
    onCancel: () -> Unit
) {
    // Exit and Cancel both call onCancel, so leaving by either route behaves the same.
    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onCancel,
        title = "Conditions changed",
        subtitle = "Re-check your screen to keep results accurate.",
        showCompass = true,
        primaryContent = {
            PrimaryButton("Re-check screen", onRecalibrate)
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Cancel", onCancel)
        },
        body = {
            reasons.forEach { BulletText(it) }
        },
    )
}

@Composable
private fun BulletText(text: String) {
    val pal = LocalEyePalette.current
    // Top alignment keeps the bullet beside the first line when the text wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.Start, Alignment.Top) {
        Text("•", color = AppTheme.brand, fontSize = 14.sp)
        Spacer(Modifier.size(8.dp))
        Text(text, color = pal.textPrimary, fontSize = 14.sp)
    }
}
