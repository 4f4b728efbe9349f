/*
 * Runs a screen-readiness check in Compose. It reads the engine's current step, draws one page for
 * that step (intro, live environment readings, grayscale ramp, color patches or results) and sends
 * each tap back to an engine method, so the engine decides what comes next. While the Environment
 * step is showing, a coroutine pushes fresh brightness and auto-brightness readings into the
 * engine. Reaching Done starts a server save, and a failed save keeps the profile in remembered
 * state so a retry dialog appears. The system back key and the header chevron share one exit path
 * that asks for confirmation while the check is in progress.
 */
package com.team.visuall2.calibration

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.ConfirmDialog
import com.team.visuall2.util.RetryDialog
import com.team.visuall2.util.tourTarget

import kotlinx.coroutines.delay

// Renders the current calibration step and forwards taps to the engine.
@Composable
fun CalibrationScreen(
    engine: CalibrationEngine,
    onFinished: (CalibrationProfile) -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // step.value is read in several places below: as the key for both effects, for the
    // exit-confirmation flag and to pick the page, so a change made by the engine drives all of
    // them.
    val step = engine.step

    // Poll the device brightness readings every 500 ms while the Environment step is showing.
    LaunchedEffect(step.value is CalibrationStep.Environment) {
        // The key flips to false when the Environment step is left, which restarts the effect;
        // this early return makes sure that restarted effect does nothing.
        if (step.value !is CalibrationStep.Environment) return@LaunchedEffect
        // The loop has no exit of its own. It stops only when the effect is cancelled, either
        // because the key changed or because the screen left composition, and delay is the point
        // where that cancellation takes effect.
        while (true) {
            engine.updateEnvironmentReadings(
                DeviceSensors.brightnessPct(context),
                DeviceSensors.isAutoBrightness(context),
            )
            // beginEnvironment supplies the first reading, so a user who changes a setting sees it
            // within about half a second.
            delay(500)
        }
    }

    // Holds a profile whose save failed; null means nothing is pending. A non-null value is
    // exactly what makes the retry dialog below appear.
    val saveRetry = remember { mutableStateOf<CalibrationProfile?>(null) }
    // Keyed on the whole step value, so the save runs again each time the step changes to a
    // different Done value and not on each recomposition.
    LaunchedEffect(step.value) {
        val done = step.value
        if (done is CalibrationStep.Done) persist(context, saveRetry, done.profile)
    }

    // During active calibration (anything but the intro and the results page) back asks for confirmation.
    val needsExitConfirm = step.value !is CalibrationStep.Intro && step.value !is CalibrationStep.Done
    // Worked out again on every recomposition. For example it is false on Intro, true on Grayscale
    // and false again on Done.
    val showExitDialog = remember { mutableStateOf(false) }
    // When disabled on Intro and Done, this handler does not intercept the system back key, so the
    // press goes to the next handler in the dispatcher.
    BackHandler(enabled = needsExitConfirm) { showExitDialog.value = true }
    // The dialog is drawn from this flag alone, so every path that sets it to true, from a back
    // press or the chevron, shows the same dialog, and each dialog button clears it.
    if (showExitDialog.value) {
        ConfirmDialog(
            title = "Leave the screen check?",
            message = "The screen check is in progress. Leave without finishing?",
            confirmLabel = "Leave",
            onConfirm = {
                showExitDialog.value = false
                onExit()
            },
            onDismiss = { showExitDialog.value = false },
        )
    }
    // Retry calls persist again without clearing the pending value, so the dialog stays up until
    // that save succeeds; another error sets the same profile again. Dismissing drops the profile
    // without saving it.
    saveRetry.value?.let { pending ->
        RetryDialog(
            title = "Couldn't save the screen check",
            message = "Your screen check result didn't reach the server. Retry?",
            onRetry = { persist(context, saveRetry, pending) },
            onDismiss = { saveRetry.value = null },
        )
    }

    AppScaffold {
        // Binding the step to current smart-casts it in each branch, so the page gets typed
        // fields, and the Done branch's Continue passes on the exact profile that was shown.
        when (val current = step.value) {
            is CalibrationStep.Intro ->
                IntroView(
                    onBegin = {
                        // No permission to request — only a passive read of brightness/auto state.
                        engine.beginEnvironment(
                            DeviceSensors.brightnessPct(context),
                            DeviceSensors.isAutoBrightness(context),
                        )
                    },
                    onExit = { requestExit(needsExitConfirm, onExit, showExitDialog) },
                )
            is CalibrationStep.Environment ->
                EnvironmentView(
                    step = current,
                    onContinue = engine::confirmEnvironment,
                    onExit = { requestExit(needsExitConfirm, onExit, showExitDialog) },
                )
            is CalibrationStep.Grayscale ->
                GrayscaleView(
                    onAnswer = engine::answerGrayscale,
                    onExit = { requestExit(needsExitConfirm, onExit, showExitDialog) },
                )
            is CalibrationStep.ColorSanity ->
                ColorPatchView(
                    step = current,
                    onAnswer = engine::answerColorPatch,
                    onExit = { requestExit(needsExitConfirm, onExit, showExitDialog) },
                )
            is CalibrationStep.Done ->
                DoneView(
                    profile = current.profile,
                    onRetry = engine::reset,
                    onContinue = { onFinished(current.profile) },
                    onExit = { requestExit(needsExitConfirm, onExit, showExitDialog) },
                )
        }
    }
}

/**
 * Saves a calibration result to the server. On an error the profile is held in [saveRetry] so a
 * [RetryDialog] can re-attempt or discard it.
 */
private fun persist(
    context: Context,
    saveRetry: MutableState<CalibrationProfile?>,
    profile: CalibrationProfile,
) {
    // The callback only writes saveRetry, so its result can arrive after the step has moved on and
    // still show or clear the retry dialog.
    UserDataRepository.saveCalibration(context, profile, object : UserDataRepository.WriteCallback {
        // A successful save clears any pending profile, which closes the retry dialog if it was
        // open.
        override fun onSaved() { saveRetry.value = null }
        // The error message is ignored; keeping the profile is enough for the dialog to offer
        // another attempt.
        override fun onError(message: String) { saveRetry.value = profile }
    })
}

/**
 * One exit rule for every page: while the check is in progress it only raises the confirmation
 * dialog; on Intro and Done it leaves at once.
 */
private fun requestExit(
    needsConfirm: Boolean,
    onExit: () -> Unit,
    showExitDialog: MutableState<Boolean>,
) {
    if (needsConfirm) showExitDialog.value = true else onExit()
}

// ── Shared page chrome: top-left back chevron, then header, scrollable content, pinned action ──

@Composable
private fun CalibrationPage(
    dark: Boolean,
    onExit: () -> Unit,
    title: String,
    subtitle: String? = null,
    scrollable: Boolean = false,
    bottom: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Picks each color from the dark or light palette by one flag, so a page's background, text
    // and icon always come from the same palette.
    val bg = if (dark) CalibPalette.darkBg else CalibPalette.lightBg
    val titleColor = if (dark) CalibPalette.darkTitle else CalibPalette.lightTitle
    val subtitleColor = if (dark) CalibPalette.darkSubtitle else CalibPalette.lightSubtitle
    val iconTint = if (dark) Color.White else AppTheme.brand

    // Lays out top to bottom: chevron, title, optional subtitle, a content area that takes all the
    // space left over, then the action area pinned to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 20.dp),
    ) {
        Header(tint = iconTint, onExit = onExit)
        Spacer(modifier = Modifier.height(8.dp))
        Text(title, color = titleColor, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(subtitle, color = subtitleColor, fontSize = 14.sp)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // weight(1f) is what keeps the bottom column pinned. The non-scrolling branch gives
        // content a bounded height, which content that sizes itself with weight, such as the
        // grayscale ramp and the color patch, depends on.
        Column(
            modifier = if (scrollable) Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()) else Modifier.weight(1f).fillMaxWidth(),
            content = content,
        )
        // Takes only the height its buttons need, so long content scrolls above it and never
        // pushes the actions off screen.
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), content = bottom)
    }
}

/**
 * A single left-aligned back icon. Its tap goes to the page's onExit, which on every page here is
 * the confirm-aware exit.
 */
@Composable
private fun Header(
    tint: Color,
    onExit: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clickable area is the 28 dp icon itself, with no extra touch padding.
        Icon(
            PhosphorIcons.Regular.CaretLeft,
            contentDescription = "Back",
            modifier = Modifier.size(28.dp).clickable(onClick = onExit),
            tint = tint,
        )
    }
}

// ── Reusable button styling (always full-width) ──

@Composable
private fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape. fillMaxWidth is
    // added after the caller's modifier, so callers can still pass weight to share a row.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppTheme.brand,
            disabledContainerColor = CalibPalette.disabled,
        ),
    ) {
        Text(text, color = Color.White, fontSize = 16.sp)
    }
}

/**
 * The outlined companion to PrimaryButton. Only the label color changes with the dark flag.
 */
@Composable
private fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        modifier = modifier.fillMaxWidth(),
    ) {
        Text(text, color = if (dark) Color.White else AppTheme.textPrimary, fontSize = 16.sp)
    }
}

/**
 * Puts No and the yes action side by side, each with weight(1f), so they split the row equally
 * around a 12 dp gap.
 */
@Composable
private fun ConfirmButtons(
    onNo: () -> Unit,
    onYes: () -> Unit,
    yesLabel: String,
    dark: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SecondaryButton("No", onNo, dark, Modifier.weight(1f))
        PrimaryButton(yesLabel, onYes, modifier = Modifier.weight(1f))
    }
}

// ── Intro ──

@Composable
private fun IntroView(
    onBegin: () -> Unit,
    onExit: () -> Unit,
) {
    // The intro has no back confirmation; its only action hands the first sensor reading to the
    // engine, which moves the engine out of Intro.
    CalibrationPage(
        dark = false,
        onExit = onExit,
        title = "Screen readiness check",
        subtitle = "A quick check that your screen can show the test's colors before you start.",
        content = ComposableSingletonsCalibrationScreen.introChecklist,
        bottom = { PrimaryButton("Begin Check", modifier = Modifier.tourTarget(PageTours.TARGET_CALIB_BEGIN), onClick = onBegin) },
    )
}

/**
 * Draws a colored bullet string followed by the text, aligned to the top, so wrapped lines stay
 * level with the bullet.
 */
@Composable
internal fun ChecklistItem(bullet: String, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(bullet, color = AppTheme.brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text, color = CalibPalette.lightBody, fontSize = 14.sp)
    }
}

// ── Environment (auto-updates, no manual Refresh) ──

@Composable
private fun EnvironmentView(
    step: CalibrationStep.Environment,
    onContinue: () -> Unit,
    onExit: () -> Unit,
) {
    // A negative brightness reading is shown as a dash below; whether it passes depends only on
    // this comparison with the configured minimum.
    val brightnessOk = step.brightnessPct >= CalibrationConfig.MIN_BRIGHTNESS_PCT
    // Passes only when auto-brightness is off; it is on as a failure so that brightness cannot
    // drift during the test.
    val autoOk = !step.autoBrightness
    // Both readings must pass. Because the readings refresh every 500 ms, the button enables
    // itself shortly after the user fixes their settings.
    val canContinue = brightnessOk && autoOk

    CalibrationPage(
        dark = false,
        onExit = onExit,
        title = "Environment",
        subtitle = "Live readings update as you adjust your device.",
        scrollable = true,
        content = {
            ReadingRow(
                label = "Brightness",
                value = if (step.brightnessPct < 0) "—" else "${step.brightnessPct}%",
                ok = brightnessOk,
                hint = "Set to at least 50%.",
            )
            ReadingRow(
                label = "Auto-brightness",
                value = if (step.autoBrightness) "On" else "Off",
                ok = autoOk,
                hint = "Disable so brightness stays steady.",
            )
            Spacer(modifier = Modifier.height(20.dp))
            SectionLabel("Important")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Disable Night Light / Blue light filter / Reading mode.")
            BulletText("Disable Vivid / Saturated display modes if available.")
            BulletText("Avoid direct sunlight or glare on the screen.")
            Spacer(modifier = Modifier.height(20.dp))
        },
        bottom = {
            PrimaryButton(
                if (canContinue) "Continue" else "Resolve issues to continue",
                enabled = canContinue,
                onClick = onContinue,
            )
        },
    )
}

// ── Grayscale ──

@Composable
private fun GrayscaleView(
    onAnswer: (Boolean) -> Unit,
    onExit: () -> Unit,
) {
    // The answer is a single boolean passed to the engine: true for the primary button, false for
    // No.
    CalibrationPage(
        dark = false,
        onExit = onExit,
        title = "Grayscale Ramp",
        subtitle = "Can you see six distinct gray bands?",
        content = ComposableSingletonsCalibrationScreen.grayscaleContent,
        bottom = {
            PrimaryButton("Yes, all six", onClick = { onAnswer(true) })
            Spacer(modifier = Modifier.height(8.dp))
            SecondaryButton("No", { onAnswer(false) }, false)
        },
    )
}

/**
 * Each band gets weight(1f), so N configured shades each take 1/N of the given height.
 */
@Composable
internal fun GrayscaleBands(modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        // Shades are read as percentages of full intensity, with the same value for red, green and
        // blue; for example 25 gives Color(0.25, 0.25, 0.25), a dark gray.
        CalibrationConfig.grayscaleShades.forEach { shade ->
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).background(Color(shade / 100f, shade / 100f, shade / 100f)),
            )
        }
    }
}

// ── Color sanity ──

@Composable
private fun ColorPatchView(
    step: CalibrationStep.ColorSanity,
    onAnswer: (Boolean) -> Unit,
    onExit: () -> Unit,
) {
    // Because this when is used as an expression with no else, it has to cover every ColorPatch
    // case, so a new patch value will not compile until it gets a color here.
    val color = when (step.patch) {
        ColorPatch.Red -> Color(1f, 0f, 0f)
        ColorPatch.Green -> Color(0f, 1f, 0f)
        ColorPatch.Blue -> Color(0f, 0f, 1f)
        ColorPatch.White -> Color.White
    }
    // The subtitle shows the engine's index and total unchanged, together with the patch's
    // displayName.
    CalibrationPage(
        dark = false,
        onExit = onExit,
        title = "Color Sanity",
        subtitle = "${step.index} of ${step.total} — does this look like a clean, vivid ${step.patch.displayName}?",
        content = {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black).padding(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 16 dp padding on the black outer box leaves a black frame around the patch,
                // so the color is judged against black and not against the page background.
                Box(modifier = Modifier.fillMaxSize().background(color))
            }
        },
        bottom = {
            PrimaryButton("Yes", onClick = { onAnswer(true) })
            Spacer(modifier = Modifier.height(8.dp))
            SecondaryButton("No", { onAnswer(false) }, false)
        },
    )
}

// ── Done ──

@Composable
private fun DoneView(
    profile: CalibrationProfile,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onExit: () -> Unit,
) {
    // Everything on this page follows profile.fit: title, subtitle, badge, whether the failure
    // reasons are listed, and which buttons appear.
    CalibrationPage(
        dark = false,
        onExit = onExit,
        title = if (profile.fit) "Screen Ready" else "Screen Not Ready",
        subtitle = if (profile.fit) "Your device is ready for the eye test." else "Address the issues below and retry.",
        scrollable = true,
        content = {
            StatusBadge(profile.fit)
            Spacer(modifier = Modifier.height(20.dp))
            if (!profile.fit) {
                // Each entry in failReasons becomes one bullet line; an empty list shows nothing,
                // leaving only the badge and the summary.
                profile.failReasons.forEach { BulletText(it) }
                Spacer(modifier = Modifier.height(20.dp))
            }
            ProfileSummary(profile)
            Spacer(modifier = Modifier.height(20.dp))
        },
        bottom = {
            if (profile.fit) {
                // On a pass, only Continue is offered, and it reports the profile through
                // onFinished.
                PrimaryButton("Continue", onClick = onContinue)
            } else {
                // Retry calls engine.reset, which starts the check again; the failed result has
                // already been sent for saving when Done was reached.
                PrimaryButton("Retry", onClick = onRetry)
                Spacer(modifier = Modifier.height(8.dp))
                // Continues without passing the check.
                SecondaryButton("Cancel", onContinue, false)
            }
        },
    )
}

/**
 * A full-width box with a tinted fill at 10 percent alpha and a 2 dp border in the same accent, so
 * pass and fail differ only in color and label.
 */
@Composable
private fun StatusBadge(passed: Boolean) {
    val accent = if (passed) CalibPalette.success else CalibPalette.failure
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .border(2.dp, accent, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(if (passed) "Pass" else "Fail", color = accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Lists the four profile values that the engine recorded, whatever the result.
 */
@Composable
private fun ProfileSummary(profile: CalibrationProfile) {
    Column(
        modifier = Modifier.fillMaxWidth().background(AppTheme.cardBg, RoundedCornerShape(12.dp)).padding(16.dp),
    ) {
        SummaryRow("Brightness", "${profile.brightnessPct}%")
        SummaryRow("Auto-brightness", if (profile.autoBrightness) "On" else "Off")
        SummaryRow("Grayscale", if (profile.grayscalePassed) "Pass" else "Fail")
        SummaryRow("Color sanity", if (profile.colorSanityPassed) "Pass" else "Fail")
    }
}

// ── Shared small composables ──

@Composable
private fun ReadingRow(
    label: String,
    value: String,
    ok: Boolean,
    hint: String,
) {
    // The border shows whether the reading passes; the hint under the value appears only when it
    // fails.
    val borderColor = if (ok) CalibPalette.okBorder else CalibPalette.failBorder
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(AppTheme.cardBg, RoundedCornerShape(12.dp))
            .border(2.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = AppTheme.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(value, color = CalibPalette.lightBody, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        if (!ok) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(hint, color = CalibPalette.failBorder, fontSize = 12.sp)
        }
    }
}

/**
 * The label takes weight(1f) and pushes the value to the right edge.
 */
@Composable
private fun SummaryRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AppTheme.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = CalibPalette.lightBody, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * dark only changes the text color; the bullet always uses the brand color.
 */
@Composable
private fun BulletText(
    text: String,
    dark: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", color = AppTheme.brand, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text, color = if (dark) CalibPalette.darkBody else CalibPalette.lightBody, fontSize = 14.sp)
    }
}

/**
 * A brand-colored heading, used to open the Environment warnings.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = AppTheme.brand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
