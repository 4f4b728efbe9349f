package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.calibration.CalibrationDrift
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.calibration.DeviceSensors

// Chooses between the drift page and the start page once the stored calibration is known.
@Composable
private fun StartGate(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onBegin: () -> Unit,
    onRecalibrate: () -> Unit,
    onCancel: () -> Unit,
    verify: Boolean = false,
) {
    val ctx = LocalContext.current

    // One-time fetch of calibration + whether a previous eye test exists.
    var profile by remember { mutableStateOf<CalibrationProfile?>(null) }
    var hasPreviousTest by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Unit key runs the fetch once while this gate stays composed.
    LaunchedEffect(Unit) {
        UserDataRepository.fetch(ctx) { calib, _u, npt, _pt ->
            profile = calib; hasPreviousTest = npt; loaded = true
        }
    }

    // Keyed on profile, so brightness is read again once the fetched profile arrives rather than
    // kept from first composition.
    val brightness = remember(profile) { DeviceSensors.brightnessPct(ctx) }
    val drift = remember(profile, brightness) { CalibrationDrift.check(profile, brightness) }

    // Drift is acted on only after the fetch completes, so the null profile held before loading
    // never redirects to the drift page.
    if (loaded && drift.drifted) {
        DriftPage(
            isDark, onToggleTheme, drift.reasons,
            onRecalibrate,
            onCancel,
        )
    } else {
        // Until loaded, the start page receives true for its loading flag.
        StartPage(
            isDark, onToggleTheme, onCancel, onBegin,
            !loaded, hasPreviousTest, verify,
        )
    }
}

// Label content of the secondary outlined button.
@Composable
private fun RowScope.SecondaryButtonLabel(text: String, palette: EyePalette) {
    Text(text, color = palette.textPrimary, fontSize = 16.sp)
}
