package com.team.visuall2.eyetest

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import com.team.visuall2.api.UserDataDto
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.filter.FilterPreview
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect
import com.team.visuall2.filter.FilterSource
import com.team.visuall2.util.AppScaffold
import kotlin.math.roundToInt

private val DarkPalette = EyePalette(
    Color.Black,
    Color(0xFF2A2A2A),
    Color(0xFF333333),
    Color(0xFFFFFFFF),
    Color(0xFFCCCCCC),
    Color(0xFF444444),
    Color.White,
)

/**
 * Only used when no palette is provided; this screen always provides one below.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

@Composable
fun EyeTestScreen(
    onRecalibrate: () -> Unit = {},
    onCancel: () -> Unit = {},
    onFinish: (EyeTestPhase.Results) -> Unit = {},
    verify: VerifyContext? = null,
) {
    // Remembered, so the engine and its progress survive recomposition; remember alone does not
    // keep them across activity recreation.
    val engine = remember { EyeTestEngine() }
    val phase by engine.phase

    // Dark/light palette for the test, starting dark; the user can toggle it.
    var isDark by remember { mutableStateOf(true) }
    val palette = if (isDark) DarkPalette else LightPalette

    // ── Verification profile, rebuilt when verify changes ─────────────────
    // Manual profile built from the verification conditions. On API 33+ with
    // vibrance it yields a real render effect; otherwise the colour-matrix
    // filter below is the fallback.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on verify so the profile is only rebuilt when the verification conditions change.
    val verifyProfile = remember(verify) {
        verify?.let {
            FilterProfile(
                deficiency = it.deficiency,
                severityIndex = (it.severityFraction * 100f).roundToInt(),
                correctionEnabled = true,
                source = FilterSource.MANUAL,
                savedAt = 0L,
                hslByBand = it.hslByBand,
            )
        }
    }
    val verifyEffect = remember(verifyProfile) {
        // The render effect is built only on API 33 and above, and only when the profile has
        // vibrance.
        if (Build.VERSION.SDK_INT >= 33 &&
            verifyProfile != null &&
            FilterRenderEffect.hasVibrance(verifyProfile)
        ) {
            FilterRenderEffect.build(verifyProfile).asComposeRenderEffect()
        } else {
            null
        }
    }
    // Fallback colour filter: null when the render effect is used or outside verify mode.
    val verifyFilter = remember(verify, verifyEffect) {
        // In verify mode exactly one of verifyEffect or verifyFilter is non-null; outside verify
        // mode both are null.
        if (verifyEffect != null || verify == null) {
            null
        } else {
            FilterPreview.correctionFilter(verify.deficiency, verify.severityFraction)
        }
    }

    // Old baseline: the user's previous saved test from the server, used for the
    // after-vs-before delta. Null when no prior test exists. Only fetched in verify mode.
    var oldBaseline by remember { mutableStateOf<EyeTestPhase.Results?>(null) }
    LaunchedEffect(verify) {
        if (verify != null) {
            // Only onSuccess is handled, so oldBaseline stays null unless a fetch succeeds.
            UserDataRepository.fetch(context, object : UserDataRepository.FetchCallback {
                override fun onSuccess(dto: UserDataDto) {
                    oldBaseline = dto.profile?.toCvdResults()
                }
            })
        }
    }

    // A completed result that failed to save stays retryable. null → nothing pending.
    var pendingSave by remember { mutableStateOf<EyeTestPhase.Results?>(null) }
    // Copied into a local so the smart cast to Results works; phase is a delegated property and
    // cannot be smart-cast. The effect reruns each time phase changes, so each completed Results
    // value is handled once per change.
    LaunchedEffect(phase) {
        val done = phase
        if (done is EyeTestPhase.Results) {
            // In verify mode the result is neither persisted nor used to sync baselines, so the
            // saved profile stays as it was; only the history entry below is written.
            if (verify == null) {
                persistResult(context, pendingSave, done)
                syncBaselines(verify, context, done)
            }
            // Every completed test is recorded in history, with the verification
            // context when present.
            com.team.visuall2.api.EyeTestHistoryRepository.record(
                context, done, verify?.asHistoryContext,
            )
        }
    }

    // Offer a retry while a save is pending; cancelling drops the pending result.
    pendingSave?.let { failed ->
        com.team.visuall2.util.RetryDialog(
            title = "Couldn't save your result",
            message = "Your eye-test result didn't reach the server. " +
                "Retry saving — you won't need to redo the test.",
            onRetry = { persistResult(context, pendingSave, failed) },
            onCancel = { pendingSave = null },
        )
    }

    // Back is intercepted only in these phases; in Briefing and Results it falls through to the
    // default handler.
    val inConfirmPhase = phase is EyeTestPhase.Screening || phase is EyeTestPhase.Main
    // Leave-test confirmation dialog state.
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Back button/gesture during a confirmed phase shows the leave-test
    // confirmation dialog — never exits silently.
    BackHandler(enabled = inConfirmPhase) { showLeaveDialog = true }
    if (showLeaveDialog) {
        com.team.visuall2.util.ConfirmDialog(
            title = "Leave the eye test?",
            message = "The test is in progress. Leave without finishing? Your progress will be lost.",
            confirmLabel = "Leave",
            onConfirm = { showLeaveDialog = false; onCancel() },
            onDismiss = { showLeaveDialog = false },
        )
    }

    // Provide the palette so every descendant can read LocalEyePalette.
    CompositionLocalProvider(LocalEyePalette provides palette) {
      AppScaffold(
        containerColor = palette.background,
      ) {
        // Binding p gives each branch a smart-cast phase value.
        when (val p = phase) {
            is EyeTestPhase.Briefing -> TestBriefingScreen(
                onStart = { engine.advance() },
                onCancel = onCancel,
            )
            is EyeTestPhase.Screening -> ScreeningIntroScreen(
                colorVisionType = p.colorVisionType,
                screeningGuideUrl = p.screeningGuideUrl,
                onBack = { engine.back() },
                onNext = { engine.advance() },
            )
            is EyeTestPhase.Main -> MainTestScreen(
                red = p.red,
                blue = p.blue,
                onSubmit = { engine.submit(it) },
                onBack = { engine.back() },
                onExit = { if (inConfirmPhase) showLeaveDialog = true else onCancel() },
                deficiency = verify?.deficiency,
                verificationFilter = verifyEffect,
                onSkipModule = { engine.skip() },
                isDarkMode = isDark,
                onToggleTheme = { isDark = !isDark },
            )
            is EyeTestPhase.Results -> {
                // Remembered inside this branch, so it is recomputed when verify changes or when
                // Results is entered again.
                val baselines = remember(verify) { resolveBaselines(verify) }
                ResultsScreen(
                    results = p,
                    baselines = baselines,
                    // Server-backed previous result for the before/after delta.
                    oldBaseline = oldBaseline,
                    verification = verify,
                    verificationFilter = verifyFilter,
                    onRetry = { engine.retry() },
                    onFinish = { onFinish(p) },
                    onRecalibrate = onRecalibrate,
                    isDarkMode = isDark,
                    onToggleTheme = { isDark = !isDark },
                )
            }
        }
      }
    }
}
