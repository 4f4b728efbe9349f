/*
 * Runs a colour-vision plate test as a Compose screen, switching pages as the engine's phase moves
 * from start to screening plates, main plates and results. In verify mode the plates are drawn
 * through a correction effect or colour filter built from the verification conditions. The score
 * is then compared with the user's previous saved result, fetched from the server. Outside verify
 * mode each finished result is saved, with a retry dialog when the save fails, and baselines are
 * synced. A palette provided through a composition local lets every page piece read its colours
 * without passing them down. Plate pages load their bitmap off the main thread, run a countdown
 * that submits "nothing" at zero, and pass on only the first answer of each trial.
 */
package com.team.visuall2.eyetest

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.api.BaselineGeneration
import com.team.visuall2.api.EyeTestHistoryRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.calibration.CalibrationDrift
import com.team.visuall2.calibration.CalibrationProfile
import com.team.visuall2.calibration.DeviceSensors
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterPreview
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect
import com.team.visuall2.filter.FilterSource
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.ConfirmDialog
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.RetryDialog
import com.team.visuall2.util.tourTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// ---- Styling -------------------------------------------------------------------------------

private val Failure = Color(0xFFE53935)
/**
 * Container colour for disabled primary buttons, shared by PrimaryButton and the loading
 * placeholder on the start page.
 */
private val Disabled = Color(0xFFCCCCCC)

/**
 * Palette colours are passed positionally, so their order must follow EyePalette's constructor
 * parameters.
 */
private val LightPalette = EyePalette(
    Color.White,
    Color(0xFFF5F5F5),
    Color(0xFFEDEDED),
    Color(0xFF1A1A1A),
    Color(0xFF666666),
    Color(0xFFDDDDDD),
    AppTheme.brand,
)
/**
 * Used by default, since the screen's isDark flag starts true; AppTheme.brand in the light palette
 * is replaced by plain white here.
 */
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
 * Composables with no palette provided above them get LightPalette; this screen always provides
 * one below.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

// ---- Timing ---------------------------------------------------------------------------------

private const val PLATE_TIMER_MS = 5_000L
/**
 * Countdown step: the 5 000 ms plate timer runs as 100 ticks of 50 ms, and the timer bar redraws
 * after each one.
 */
private const val TIMER_TICK_MS = 50L

/**
 * Hosts the whole test: builds the engine, derives the verify filter, persists or records results
 * when the Results phase appears, and guards back presses during plate phases. verify switches the
 * screen into filter-check mode; onResult is called from the results page's Done button with the
 * finished results.
 */
@Composable
fun EyeTestScreen(
    onCalibrate: () -> Unit = {},
    onBack: () -> Unit = {},
    onResult: (EyeTestPhase.Results) -> Unit = {},
    verify: VerifyContext? = null,
) {
    // Plain remember, so the engine and its progress survive recomposition but not the composable
    // leaving composition.
    val engine = remember { EyeTestEngine() }
    // Reading the engine's phase state here subscribes the screen, so every engine transition
    // recomposes it into the matching page.
    val phase by engine.phase

    // Dark/light palette for the test, starting dark; the user can toggle it.
    var isDark by remember { mutableStateOf(true) }
    // Recomputed on every recomposition from isDark, so toggling from any page's header restyles
    // everything under the provider below.
    val palette = if (isDark) DarkPalette else LightPalette

    // ── Verification profile, rebuilt when verify changes ─────────────────
    // Manual profile built from the verification conditions. On API 33+ with
    // vibrance it yields a real render effect; otherwise the colour-matrix
    // filter below is the fallback.
    val context = LocalContext.current
    // Keyed on verify, so the profile is rebuilt only when the verification conditions change; a
    // severityFraction of 0.65 becomes severityPct 65.
    val verifyProfile = remember(verify) {
        verify?.let {
            FilterProfile(
                deficiency = it.deficiency,
                severityPct = (it.severityFraction * 100f).roundToInt(),
                enabled = true,
                source = FilterSource.MANUAL,
                savedAtMs = 0L,
                hslByBand = it.hslByBand,
            )
        }
    }
    // Three conditions must all hold: API 33 or later, a verify profile, and vibrance in that
    // profile; otherwise null, which hands the job to the colour-matrix fallback.
    val verifyEffect = remember(verifyProfile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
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
        // The two paths are exclusive: plates get either the render effect or the colour filter,
        // never both.
        if (verifyEffect != null || verify == null) {
            null
        } else {
            FilterPreview.correctionFilter(verify.deficiency, verify.severityFraction)
        }
    }

    // Old baseline: the user's previous saved test from the server, used for the
    // after-vs-before delta. Null when no prior test exists. Only fetched in verify mode.
    val oldBaseline = remember { mutableStateOf<EyeTestPhase.Results?>(null) }
    // Keyed on verify, so the fetch runs again if the verification context changes; outside verify
    // mode oldBaseline is never requested.
    LaunchedEffect(verify) {
        if (verify != null) {
            // Only a successful fetch sets it, so oldBaseline stays null unless a fetch succeeds.
            UserDataRepository.fetch(context, EyeTestBaselineCallback(oldBaseline))
        }
    }

    // Results whose save failed; kept so the save can be retried.
    var saveRetry by remember { mutableStateOf<EyeTestPhase.Results?>(null) }

    // The error message is ignored; storing the results in saveRetry is what makes retrySave
    // non-null and brings up RetryDialog, and a later success clears it.
    fun persistResult(results: EyeTestPhase.Results) {
        UserDataRepository.saveEyeTestResult(context, results, object : UserDataRepository.WriteCallback {
            override fun onSaved() {
                saveRetry = null
            }

            override fun onError(message: String) {
                saveRetry = results
            }
        })
    }

    // Baselines are generated only from ordinary test results, never from a filter check.
    fun syncBaselines(results: EyeTestPhase.Results) {
        if (verify != null) {
            return
        }
        BaselineGeneration.sync(context, results)
    }

    // Keyed on saveRetry, so a new lambda is built for each pending result, and a null saveRetry
    // hides the retry dialog.
    val retrySave: (() -> Unit)? = remember(saveRetry) {
        saveRetry?.let { results -> { persistResult(results) } }
    }

    // Runs when the phase value changes, not on every recomposition, so a given result is saved
    // and recorded once when the Results phase is entered.
    LaunchedEffect(phase) {
        // Copied to a local because the delegated phase property cannot be smart-cast.
        val done = phase
        if (done is EyeTestPhase.Results) {
            // Verify mode skips saving and syncing, so a filter check leaves the saved result
            // untouched, as its start page promises.
            if (verify == null) {
                persistResult(done)
                syncBaselines(done)
            }
            // Every completed test is recorded in history, with the verification
            // context when present.
            EyeTestHistoryRepository.record(
                context, done, verify?.asHistoryContext,
            )
        }
    }

    // Offer a retry while a save is pending; cancelling drops the pending result.
    retrySave?.let { retry ->
        RetryDialog(
            title = "Couldn't save your result",
            message = "Your eye-test result didn't reach the server. " +
                "Retry saving — you won't need to redo the test.",
            onRetry = retry,
            onDismiss = { saveRetry = null },
        )
    }

    // Back is intercepted only in these phases; at the start and on the results it falls through
    // to the default handler.
    val inConfirmPhase = phase is EyeTestPhase.Screening || phase is EyeTestPhase.Main
    // Leave-test confirmation dialog state.
    val showExitConfirm = remember { mutableStateOf(false) }
    // The dialog flag is cleared before leaving.
    val confirmExit: () -> Unit = remember(onBack) {
        {
            // The flag is reset first so the dialog is not left open if the screen remains
            // composed after onBack.
            showExitConfirm.value = false
            onBack()
        }
    }
    // Back button/gesture during a confirmed phase shows the leave-test
    // confirmation dialog — never exits silently.
    BackHandler(enabled = inConfirmPhase) { showExitConfirm.value = true }
    // Shown from any phase while the flag is set; dismissing only clears the flag and leaves the
    // test where it was.
    if (showExitConfirm.value) {
        ConfirmDialog(
            title = "Leave the eye test?",
            message = "The test is in progress. Leave without finishing? Your progress will be lost.",
            confirmLabel = "Leave",
            onConfirm = confirmExit,
            onDismiss = { showExitConfirm.value = false },
        )
    }

    // Provide the palette so every descendant can read LocalEyePalette.
    CompositionLocalProvider(LocalEyePalette provides palette) {
      // The palette background fills the scaffold, so the page colour follows the dark/light
      // toggle too.
      AppScaffold(
        containerColor = palette.background,
      ) {
        // Bound to a local so each branch can smart-cast, which the delegated phase cannot do.
        // Main plates pass the plate timer where screening plates pass null.
        when (val current = phase) {
            is EyeTestPhase.Start -> StartGate(
                isDark,
                { isDark = !isDark },
                { engine.beginScreening() },
                onCalibrate,
                StartExitRequest(inConfirmPhase, onBack, showExitConfirm),
                verify != null,
            )

            is EyeTestPhase.Screening -> PlatePage(
                isDark,
                { isDark = !isDark },
                ScreeningExitRequest(inConfirmPhase, onBack, showExitConfirm),
                current.trial,
                "eyetest/plates/Screening Plates/${current.plateNumber}.png",
                null,
                verifyFilter,
                verifyEffect,
                { engine.answer(it) },
            )

            is EyeTestPhase.Main -> PlatePage(
                isDark,
                { isDark = !isDark },
                MainExitRequest(inConfirmPhase, onBack, showExitConfirm),
                current.trial,
                "eyetest/plates/${current.shade}/${current.type.folderName} Plates/${current.plateNumber}.png",
                PLATE_TIMER_MS,
                verifyFilter,
                verifyEffect,
                { engine.answer(it) },
            )

            is EyeTestPhase.Results -> ResultsPage(
                isDark,
                { isDark = !isDark },
                ResultsExitRequest(inConfirmPhase, onBack, showExitConfirm),
                current,
                { onResult(current) },
                { engine.reset() },
                verify,
                oldBaseline.value,
            )
        }
      }
    }
}

// Asks for confirmation first when the test is in progress, otherwise leaves right away.
internal fun requestExit(
    inProgress: Boolean,
    onCancel: () -> Unit,
    showExitConfirm: MutableState<Boolean>,
) {
    // In progress: show the confirmation dialog and stop; onCancel runs only when no test is in
    // progress.
    if (inProgress) {
        showExitConfirm.value = true
        return
    }
    onCancel()
}

/**
 * Shared page shell: header, an optional title/subtitle block, a content
 * area that fills the remaining height and a bottom area below it.
 */
@Composable
private fun EyePage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onExit: () -> Unit,
    title: String? = null,
    subtitle: String? = null,
    scrollable: Boolean = false,
    bottom: @Composable ColumnScope.() -> Unit = ComposableSingletonsEyeTestScreenKt.emptyColumnContent,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Header, optional title block, weighted content area and bottom area are stacked in that
    // order inside one padded column.
    val p = LocalEyePalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        // Header (fixed)
        EyeHeader(
            isDark = isDark,
            onToggleTheme = onToggleTheme,
            onExit = onExit,
        )

        // The title and subtitle are independent; either can appear alone.
        if (title != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                color = p.title,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = p.textSecondary,
                fontSize = 14.sp,
            )
        }
        // A larger 20 dp gap follows a title block; with neither title nor subtitle, the content
        // starts 8 dp below the header.
        if (title != null || subtitle != null) {
            Spacer(Modifier.height(20.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }

        // Content area, scrollable when requested
        val contentMod = Modifier
            .weight(1f)
            .fillMaxWidth()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        // weight(1f) gives the content whatever height the header and bottom area leave, which
        // keeps the bottom buttons pinned to the bottom of the screen.
        Column(modifier = contentMod) { content() }

        // Bottom area, pinned below the content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            content = { bottom() },
        )
    }
}

/**
 * Back caret on the left and theme toggle pill on the right, with a weighted spacer between them
 * pushing the pill to the edge.
 */
@Composable
private fun EyeHeader(isDark: Boolean, onToggleTheme: () -> Unit, onExit: (() -> Unit)?) {
    val p = LocalEyePalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onExit gets a 28 dp spacer of the same size as the caret, so the row's layout
        // does not shift.
        if (onExit != null) {
            Icon(PhosphorIcons.Regular.CaretLeft, "Back", Modifier.size(28.dp).clickable(onClick = onExit), p.title)
        } else {
            Spacer(Modifier.size(28.dp))
        }
        Spacer(Modifier.weight(1f))
        // The pill shows the current mode: a grey "DARK" pill in dark mode and a brand-coloured
        // "LIGHT" pill in light mode; tapping flips it.
        val bg = if (isDark) Color(0xFF333333) else AppTheme.brand
        val label = if (isDark) "DARK" else "LIGHT"
        Box(Modifier.clickable(onClick = onToggleTheme).background(bg, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        }
    }
}

// ---------------------------------------------------------------------------
// Buttons
// ---------------------------------------------------------------------------

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // Always full width, whatever modifier is passed, with white label text on the brand colour.
    Button(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = AppTheme.brand, disabledContainerColor = Disabled)) {
        Text(text, color = Color.White, fontSize = 16.sp)
    }
}

@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalEyePalette.current
    // Only the label follows the palette; the outline keeps the Material default colour.
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(50)) {
        SecondaryButtonLabel(text, p)
    }
}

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
    // Stays on the start page, with a loading button, until the fetch marks loading done, and
    // switches to the drift page only if the calibration check then raises a warning.
    val ctx = LocalContext.current

    // One-time fetch of calibration + whether a previous eye test exists.
    val profile = remember { mutableStateOf<CalibrationProfile?>(null) }
    val hasPreviousTest = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once each time the gate enters composition; the three
    // states are handed to the callback to fill in.
    LaunchedEffect(Unit) {
        UserDataRepository.fetch(ctx, StartGateCallback(profile, hasPreviousTest, loaded))
    }

    // Screen brightness is read again only when the profile changes, not on every recomposition.
    val brightness = remember(profile.value) { DeviceSensors.brightnessPct(ctx) }
    val drift = remember(profile.value, brightness) { CalibrationDrift.check(profile.value, brightness) }

    // Requiring loaded keeps the drift page hidden while the profile is still null, before any
    // check against real calibration data.
    if (loaded.value && drift.hasWarning) {
        DriftPage(
            isDark, onToggleTheme, drift.messages,
            onRecalibrate,
            onCancel,
        )
    } else {
        // The loading flag is the inverse of loaded, so the begin button stays disabled until the
        // fetch completes.
        StartPage(
            isDark, onToggleTheme, onCancel, onBegin,
            !loaded.value, hasPreviousTest.value, verify,
        )
    }
}

// Label content of the secondary outlined button.
@Composable
private fun RowScope.SecondaryButtonLabel(text: String, palette: EyePalette) {
    // Declared on RowScope because it is emitted inside OutlinedButton's row content.
    Text(text, color = palette.textPrimary, fontSize = 16.sp)
}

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
    // The same page serves both the eye test and the filter check; only the texts and the button
    // label change with verify.
    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onExit,
        title = if (verify) "Filter Check" else "Eye Test",
        subtitle = if (verify) "We'll show the plates with your filter applied — this won't change your saved result." else "Color vision assessment using adaptive plates.",
        bottom = {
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
                // Label priority: a filter check says "Start Check" even if a previous test
                // exists; otherwise a previous test turns "Begin Test" into "Retake Eye Test".
                PrimaryButton(
                    when {
                        verify -> "Start Check"
                        isRetake -> "Retake Eye Test"
                        else -> "Begin Test"
                    },
                    onBegin,
                    modifier = Modifier.tourTarget(PageTours.TARGET_EYETEST_BEGIN),
                )
            }
        },
        content = {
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
 * Lists each drift reason as a bullet and offers either recalibrating or leaving; the back caret
 * and Cancel call the same handler.
 */
@Composable
private fun DriftPage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    reasons: List<String>,
    onRecalibrate: () -> Unit,
    onCancel: () -> Unit
) {
    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onCancel,
        title = "Conditions changed",
        subtitle = "Re-check your screen to keep results accurate.",
        bottom = {
            PrimaryButton("Re-check screen", onRecalibrate)
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Cancel", onCancel)
        },
        content = {
            reasons.forEach { BulletText(it) }
        },
    )
}

/**
 * Top alignment keeps the bullet on the first line when a reason wraps onto several lines.
 */
@Composable
private fun BulletText(text: String) {
    val pal = LocalEyePalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.Start, Alignment.Top) {
        Text("•", color = AppTheme.brand, fontSize = 14.sp)
        Spacer(Modifier.size(8.dp))
        Text(text, color = pal.textPrimary, fontSize = 14.sp)
    }
}

// Plate page: loads a plate bitmap, runs a countdown timer, and wires the number pad to the answer.
@Composable
private fun PlatePage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onExit: () -> Unit,
    trialKey: Int,
    assetPath: String,
    timerMs: Long?,
    plateFilter: ColorFilter?,
    plateRenderEffect: RenderEffect?,
    onSelect: (Int?) -> Unit
) {
    // Runs one trial: the bitmap load, the countdown and the answer guard all key on trialKey, so
    // a new trial starts them all over.
    val context = LocalContext.current
    // Keyed on trialKey, so each new trial resets the bitmap to null (showing the spinner) and
    // clears answered and the remaining time.
    val plateBitmap = remember(trialKey) { mutableStateOf<Bitmap?>(null) }
    // Screening plates pass no timer, so their remaining time is simply 0 and no countdown runs.
    val remainingMs = remember(trialKey) { mutableStateOf(timerMs ?: 0L) }
    val answered = remember(trialKey) { mutableStateOf(false) }

    // Load the plate bitmap off the main thread.
    LaunchedEffect(trialKey) {
        // The decode runs on the IO dispatcher, and the result, possibly null, is written back
        // once the coroutine resumes.
        plateBitmap.value = withContext(Dispatchers.IO) { loadPlateBitmap(context, assetPath) }
    }

    // Used as an effect key so the countdown starts only after the plate is on screen, not while
    // it is loading.
    val plateLoaded = plateBitmap.value != null

    // Count down from timerMs once the plate is loaded; on zero, submit "nothing detected".
    LaunchedEffect(trialKey, plateLoaded) {
        // Returns for untimed screening plates and while the bitmap is still null; it re-runs when
        // plateLoaded flips to true.
        if (timerMs == null || plateBitmap.value == null) return@LaunchedEffect
        remainingMs.value = timerMs
        // The loop checks answered after each tick, so a tap ends it within about 50 ms; 5 000 ms
        // takes 100 ticks to reach 0.
        while (remainingMs.value > 0 && !answered.value) {
            delay(TIMER_TICK_MS)
            remainingMs.value -= TIMER_TICK_MS
        }
        // A timeout counts as "nothing", passed through the same answered guard as a tap so the
        // trial cannot be answered twice.
        if (!answered.value) {
            answered.value = true
            onSelect(null)
        }
    }

    // Only the first answer of a trial is passed on.
    fun onNumber(n: Int?) {
        // Guards against double submission from a fast second tap or a tap racing the timeout.
        if (!answered.value) {
            answered.value = true
            onSelect(n)
        }
    }

    // The number pad and the Nothing button sit in the pinned bottom area, below the plate and
    // timer.
    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onExit,
        bottom = {
            NumberPad { onNumber(it) }
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Nothing", { onNumber(null) })
        }
    ) {
        // The content lambda runs in ColumnScope, so the extension can use weight to let the plate
        // box fill the free height.
        platePageContent(timerMs, plateRenderEffect, plateFilter, plateBitmap, remainingMs)
    }
}

// Plate image (or a spinner while it loads) with an optional countdown bar below it.
@Composable
private fun ColumnScope.platePageContent(
    plateTimeoutMs: Long?,
    correctionEffect: RenderEffect?,
    colorFilter: ColorFilter?,
    plateBitmap: MutableState<Bitmap?>,
    remainingMs: MutableState<Long>,
) {
    // Weighted to take the content area's spare height, with the plate or the spinner centred in
    // it.
    Box(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentAlignment = Alignment.Center,
    ) {
        val bmp = plateBitmap.value
        if (bmp == null) {
            CircularProgressIndicator(color = AppTheme.brand)
        } else {
            // The correction render effect goes through graphicsLayer and the fallback filter
            // through colorFilter; at most one of them is non-null.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Color vision test plate",
                modifier = Modifier
                    .size(280.dp)
                    .graphicsLayer { renderEffect = correctionEffect },
                colorFilter = colorFilter,
            )
        }
    }
    // The timer bar appears only for timed plates and only after the bitmap has loaded, matching
    // when the countdown runs.
    if (plateTimeoutMs != null && plateBitmap.value != null) {
        Spacer(Modifier.height(12.dp))
        TimerBar(remainingMs.value, plateTimeoutMs)
    }
}

@Composable
private fun TimerBar(remainingMs: Long, totalMs: Long) {
    val palette = LocalEyePalette.current
    // Fraction of time left, for example 2 500 ms of 5 000 ms gives 0.5; coerceIn keeps the fill
    // width within 0..1 for any input.
    val fraction = (remainingMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
    // Bar turns to the failure colour during the last second
    val barColor = if (remainingMs <= 1000L) Failure else AppTheme.brand
    // Full-width track in the palette's score colour, with the shrinking fill drawn on top from
    // the start edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(palette.score, RoundedCornerShape(50)),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(6.dp)
                .background(barColor, RoundedCornerShape(50)),
        )
    }
}

// 3x3 grid of digit buttons (1-9) that reports the picked digit.
@Composable
private fun NumberPad(onSelect: (Int) -> Unit) {
    // Offers only the digits 1 to 9; there is no 0 button, and "no number" is answered through the
    // separate Nothing button.
    val palette = LocalEyePalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth()) {
        (0..2).forEach { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()) {
                (0..2).forEach { c ->
                    val n = r * 3 + c + 1
                    // Each cell's digit comes from n = r * 3 + c + 1, so row 1, column 2 is 6;
                    // weight splits each row into equal thirds at a 1.8 width-to-height ratio.
                    OutlinedButton(
                        onClick = { onSelect(n) },
                        modifier = Modifier.weight(1f).aspectRatio(1.8f),
                        shape = RoundedCornerShape(50)
                    ) { Text(n.toString(), color = palette.textPrimary, fontSize = 18.sp) }
                }
            }
        }
    }
}

/**
 * A filter check goes to VerifyResultsPage; ordinary results show one score row for each cone
 * type.
 */
@Composable
private fun ResultsPage(
    isDark: Boolean, onToggleTheme: () -> Unit, onExit: () -> Unit,
    r: EyeTestPhase.Results, onDone: () -> Unit, onRestart: () -> Unit,
    verify: VerifyContext? = null,
    baseline: EyeTestPhase.Results? = null,
) {
    if (verify != null) {
        VerifyResultsPage(isDark, onToggleTheme, onExit, r, verify, baseline, onDone, onRestart)
        return
    }
    // The diagnosis text becomes the subtitle, and the title switches to "Inconclusive" when the
    // engine could not decide.
    EyePage(isDark, onToggleTheme, onExit, if (r.inconclusive) "Inconclusive" else "Test Results", r.diagnosis,
        bottom = { PrimaryButton("Done", onDone); Spacer(Modifier.height(8.dp)); SecondaryButton("Take Test Again", onRestart) }) {
        // For inconclusive results ScoreRow shows only the label text and drops the percent.
        ScoreRow("Red Cones", r.red.label, r.red.percent, r.inconclusive); Spacer(Modifier.height(8.dp))
        ScoreRow("Green Cones", r.green.label, r.green.percent, r.inconclusive); Spacer(Modifier.height(8.dp))
        ScoreRow("Blue Cones", r.blue.label, r.blue.percent, r.inconclusive)
        Spacer(Modifier.height(20.dp))
    }
}

/** The scoring axis percent a result measured for the given deficiency type. NONE has no single axis,
 *  so it yields null. */
private fun axisPercentFor(r: EyeTestPhase.Results, d: Daltonizer.Deficiency): Int? = when (d) {
    Daltonizer.Deficiency.PROTAN -> r.red.percent
    Daltonizer.Deficiency.DEUTAN -> r.green.percent
    Daltonizer.Deficiency.TRITAN -> r.blue.percent
    Daltonizer.Deficiency.NONE -> null
}

/**
 * NONE yields "color", so verdicts read "difficult color plates".
 */
private fun deficiencyName(d: Daltonizer.Deficiency): String = when (d) {
    Daltonizer.Deficiency.PROTAN -> "protan"
    Daltonizer.Deficiency.DEUTAN -> "deutan"
    Daltonizer.Deficiency.TRITAN -> "tritan"
    Daltonizer.Deficiency.NONE -> "color"
}

/**
 * Builds the filter-check verdict from the axis percent of the deficiency being corrected. With no
 * usable baseline it judges the score alone against 80. Otherwise it compares the score with the
 * baseline: with a baseline of 40, a filtered score of 75 gives a delta of 35 and "helping", 55
 * gives 15 and "partially", 45 gives 5 and "no change", and 25 gives -15 and "harder".
 */
internal fun verifyVerdict(r: EyeTestPhase.Results, v: VerifyContext, baseline: EyeTestPhase.Results?): String {
    val name = deficiencyName(v.deficiency)
    // An inconclusive filtered run short-circuits before any percent is read.
    if (r.inconclusive) return "Couldn't complete the check with the filter on — try again in better lighting."
    // NONE has no axis, so the green percent stands in.
    val withFilter = axisPercentFor(r, v.deficiency) ?: r.green.percent
    // An inconclusive baseline is treated like no baseline at all, so its percents are never
    // compared.
    val baseAxis = baseline?.takeIf { !it.inconclusive }?.let { axisPercentFor(it, v.deficiency) }
    if (baseAxis == null) {
        // At 80% or more the score is reported plainly; below that, "limited help" is added.
        return if (withFilter >= 80) "With the filter on you read $withFilter% of the difficult $name plates."
        else "With the filter on you read $withFilter% of the difficult $name plates — limited help."
    }
    // Positive when the filter raised the score, in percentage points.
    val delta = withFilter - baseAxis
    return when {
        delta >= 30 -> "Filter is helping — you read plates your $name vision usually misses."
        delta >= 10 -> "Filter helps partially — better than your baseline, but not the full range."
        // Deltas from -9 to 9 count as no change; -10 or worse counts as harder.
        delta > -10 -> "No measurable change — these plates looked the same with the filter on."
        else -> "Harder with the filter — it may need adjusting."
    }
}

@Composable
private fun VerifyResultsPage(
    isDark: Boolean, onToggleTheme: () -> Unit, onExit: () -> Unit,
    r: EyeTestPhase.Results, v: VerifyContext, baseline: EyeTestPhase.Results?,
    onDone: () -> Unit, onRestart: () -> Unit,
) {
    // Baseline handling matches verifyVerdict, so the verdict and the score line are computed from
    // the same values.
    val verdict = verifyVerdict(r, v, baseline)
    // Stays null for NONE, so unlike the verdict no score row is shown in that case.
    val withFilter = axisPercentFor(r, v.deficiency)
    val baseAxis = baseline?.takeIf { !it.inconclusive }?.let { axisPercentFor(it, v.deficiency) }
    val axisLabel = when (v.deficiency) {
        Daltonizer.Deficiency.PROTAN -> "Red Cones"
        Daltonizer.Deficiency.DEUTAN -> "Green Cones"
        Daltonizer.Deficiency.TRITAN -> "Blue Cones"
        Daltonizer.Deficiency.NONE -> "Color"
    }
    EyePage(isDark, onToggleTheme, onExit, "Filter Check", verdict,
        bottom = { PrimaryButton("Done", onDone); Spacer(Modifier.height(8.dp)); SecondaryButton("Check Again", onRestart) }) {
        if (withFilter != null && !r.inconclusive) {
            // With a baseline the line reads like "40% → 75%"; without one it is the filtered
            // percent alone.
            val scoreLine = if (baseAxis != null) "$baseAxis% → $withFilter%" else "$withFilter%"
            // inconclusive = true makes ScoreRow show scoreLine as given, without appending
            // another percent.
            ScoreRow(axisLabel, scoreLine, withFilter, inconclusive = true)
            Spacer(Modifier.height(8.dp))
            val p = LocalEyePalette.current
            Text(
                if (baseAxis != null) "Baseline → with filter, on your $axisLabel."
                else "Score with the filter on. No saved baseline to compare against.",
                color = p.textSecondary, fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * A rounded card holding an uppercase label over a brand-coloured value, both centred.
 */
@Composable
private fun ScoreRow(label: String, value: String, percent: Int, inconclusive: Boolean) {
    val p = LocalEyePalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.score, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                label.uppercase(),
                color = p.textSecondary,
                fontSize = 11.sp,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(4.dp))
            // When conclusive, the percent is appended, for example "Mild · 80%"; otherwise the
            // value text is shown alone.
            Text(
                if (inconclusive) value else "$value · $percent%",
                color = AppTheme.brand,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Decodes a bitmap from the app assets; null when it can't be opened or read.
internal fun loadAssetBitmap(assets: AssetManager, path: String): Bitmap? =
    runCatching {
        // use closes the asset stream even when decoding fails, and runCatching turns an open or
        // read exception into null.
        assets.open(path).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
