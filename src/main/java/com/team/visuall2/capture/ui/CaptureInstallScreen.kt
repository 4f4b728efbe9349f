/*
 * Renders a full-screen black panel for the segmentation install state and holds no state of its
 * own, so it redraws whenever the caller passes a new InstallState. A Failed state shows its
 * message above two pill buttons wired to the caller's onRetry and onCancel. Every other state
 * shows a brand-coloured spinner with a status line.
 */
package com.team.visuall2.capture.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.team.visuall2.capture.segmentation.SubjectSegmenterClient
import com.team.visuall2.util.AppTheme

/**
 * Shows the segmentation install progress as a spinner with a status line,
 * or the failure message with retry and cancel actions.
 */
@Composable
fun CaptureInstallScreen(
    state: SubjectSegmenterClient.InstallState,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // Background is applied before padding, so black fills the whole screen while the content sits
    // 32dp inside it.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            // A failure must NOT spin forever: give the user a retry path.
            is SubjectSegmenterClient.InstallState.Failed -> {
                Text(
                    "Couldn't prepare segmentation.\n${state.message}",
                    color = Color.White,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                // Spacing is passed in through the modifier, so Chip keeps no margins of its own
                // and each caller sets the gap.
                Chip("Retry", onRetry, Modifier.padding(top = 24.dp))
                Chip("Cancel", onCancel, Modifier.padding(top = 12.dp))
            }
            else -> {
                CircularProgressIndicator(color = AppTheme.brand)
                // The state is checked again because the outer else covers both Installing and any
                // other state; a progressPercent of 40 reads "Downloading model… 40%".
                val text = when (state) {
                    is SubjectSegmenterClient.InstallState.Installing ->
                        "Downloading model… ${state.progressPercent}%"
                    else -> "Preparing segmentation…"
                }
                Text(text, modifier = Modifier.padding(top = 24.dp), color = Color.White, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun Chip(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes before background, so the fill is rounded, and
    // clickable comes before padding, so the whole padded pill responds to taps.
    Text(
        label, modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(AppTheme.brand)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        color = Color.White, fontSize = 14.sp,
    )
}
