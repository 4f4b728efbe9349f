/*
 * Declares two Compose design-time previews, one for the live filter panel and one for the
 * post-capture review. Both pass no-op callbacks, empty preset and subject lists and no active
 * selection, so each renders its screen with fixed sample values and no real data.
 */
package com.team.visuall2.capture.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.team.visuall2.capture.CenterColor
import com.team.visuall2.capture.state.CaptureFilterMode
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.core.Daltonizer

@Preview(showBackground = true, name = "Filter panel")
@Composable
private fun CapturePreviewDesign() {
    // The hex #1E50DC equals rgb(30, 80, 220), and its relative luminance works out to about 0.11,
    // below the 0.129 lower band of CrosshairContrast, so ON_DARK (white ink) is the state resolve
    // would keep.
    CapturePreview(
        onBack = {},
        onPreviewViewReady = {},
        centerColor = CenterColor(
            hex = "#1E50DC",
            argb = Color.rgb(30, 80, 220),
            name = "Blue",
            perceivedName = "Purple",
        ),
        mode = CaptureFilterMode.GLOBAL,
        canFilter = true,
        onSelectMode = {},
        presets = emptyList(),
        activeId = null,
        onSelectPreset = {},
        onAddFilter = {},
        simulation = Daltonizer.Deficiency.NONE,
        onSelectSimulation = {},
        crosshairStyle = CrosshairStyle.CROSS,
        crosshairContrast = CrosshairContrast.ON_DARK,
        onSelectCrosshairStyle = {},
        onCapture = {},
    )
}

// Renders the review against a solid-colour stand-in bitmap — the real one comes
// from a live camera capture that Compose previews can't produce.
private fun solidBitmap(width: Int, height: Int, color: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

@Preview(showBackground = true, name = "Review")
@Composable
private fun CaptureReviewDesign() {
    // The 360 by 480 bitmap is filled with rgb(40, 60, 90) by solidBitmap, and SUBJECT mode with
    // pickEnabled true is paired with a tap-a-subject status text.
    CaptureReview(
        rendered = solidBitmap(360, 480, Color.rgb(40, 60, 90)),
        subjects = emptyList<CapturedSubject>(),
        selectedId = null,
        pickEnabled = true,
        mode = CaptureFilterMode.SUBJECT,
        canFilter = true,
        onSelectMode = {},
        statusText = "Tap a subject to apply the filter to it",
        presets = emptyList(),
        activeId = null,
        onSelectPreset = {},
        onAddFilter = {},
        simulation = Daltonizer.Deficiency.NONE,
        onSelectSimulation = {},
        probeColor = null,
        onProbe = { _, _ -> },
        onProbeEnd = {},
        onBack = {},
        onDeselect = {},
        onPick = { _, _ -> },
    )
}
