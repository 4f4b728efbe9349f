package com.team.visuall2.eyetest

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.util.AppTheme
import kotlinx.coroutines.delay
import kotlin.math.min

@Composable
fun EyeTestScreen(
    library: VisionLibrary,
    vm: EyeTestViewModel,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onExit: (() -> Unit)? = null,
    onResults: (EyeTestResults) -> Unit = {},
) {
    val palette = LocalEyePalette.current
    var results by remember { mutableStateOf<EyeTestResults?>(null) }

    // Back is only intercepted when an exit callback exists. Otherwise the system handles it as
    // usual.
    BackHandler(enabled = onExit != null) { onExit?.invoke() }

    var testState by remember {
        mutableStateOf(
            TestState(
                id = "acuity",
                messageLines = listOf("Look up-close"),
                progressSize = 0.10f,
                showBackButton = false,
            ),
        )
    }

    // Set when a stage has already built its next state, so the init effect skips one run.
    var skipNextInit by remember { mutableStateOf(false) }

    // The "I see it" button only appears after a short delay in the waiting stage.
    var showSeeIt by remember { mutableStateOf(false) }
    // Keyed on the whole state, so any state change restarts the one-second wait. Leaving
    // "waiting" hides the button at once.
    LaunchedEffect(testState) {
        if (testState.id != "waiting") { showSeeIt = false; return@LaunchedEffect }
        showSeeIt = false
        delay(1000)
        showSeeIt = true
        println("[EyeTest] Showing see it button")
    }

    fun advance() {
        println("[EyeTest/advance] stage=${testState.id}")
        when (testState.id) {

            // -------------------------------------------------------------------------
            // Stage 1 — Acuity (Snellen)
            // -------------------------------------------------------------------------
            "acuity" -> {
                if (vm.matchedCount == 0) {
                    testState = initVisual(vm, library = library)
                } else {
                    val size = vm.targetSize
                    val startY = 0.70f
                    println("[EyeTest/advance] MOVEMENT INIT: matchedCount=${vm.matchedCount} → size=${size} startY=${startY}")
                    testState = initMovement(size = size, startY = startY, library = library, animationRunning = true)
                    // The count is raised only after the movement state is built, so initMovement
                    // sees the pre-increment value.
                    vm.matchedCount++
                }
            }

            // -------------------------------------------------------------------------
            // Stage 2 — Movement (LargeE)
            // -------------------------------------------------------------------------
            "largee" -> {
                println("[EyeTest/advance] largee: matchedCount=${vm.matchedCount}")
                val pos = testState.position
                // With no position, only the count advances and the state stays the same.
                if (pos == null) {
                    vm.matchedCount++
                    println("[EyeTest/advance] largee: position was null → incremented done=${vm.matchedCount}")
                } else {
                    val next = pos + 1
                    println("[EyeTest/advance] largee: position=$next")
                    testState = testState.copy(position = next)
                }
            }

            // -------------------------------------------------------------------------
            // Waiting
            // -------------------------------------------------------------------------
            "waiting" -> {
                println("[EyeTest/advance] waiting: checking completion")
                // A non-null result replaces the test UI with ResultsScreen.
                results = EyeTestResults().computed()
            }

            // -------------------------------------------------------------------------
            // Stage 3 — Color (no max)
            // -------------------------------------------------------------------------
            "color" -> {
                println("[EyeTest/advance] color: moving to next, done=${vm.matchedCount}")
                // Always pick a new unique colour — never repeat or finish automatically
                skipNextInit = true
                testState = initColor(vm, used = vm.usedColors, library = library)
                vm.matchedCount++
            }
        }
    }

    fun retreat() {
        println("[EyeTest/retreat] stage=${testState.id}")
        when (testState.id) {
            "acuity" -> {
                // Steps back one match but never below 0. A count of 1 or less resets to 0.
                vm.matchedCount = if (vm.matchedCount <= 1) 0 else vm.matchedCount - 1
                testState = initVisual(vm, library = library)
            }
            "largee" -> {
                val size = vm.usedSizes.lastOrNull()
                    ?: kotlin.math.max(1f, min(vw, vh) * 0.055f)
                // Maps phoneExpectedY into 0.15..0.85, with 0.7 used when it falls outside
                // 0.05..0.95. For example, 0.5 gives 0.15 + 0.35 = 0.50, and the fallback gives
                // 0.64.
                val startY = 0.15f + (if (vm.phoneExpectedY in 0.05f..0.95f) vm.phoneExpectedY else 0.7f) * 0.7f
                testState = initMovement(size = size, startY = startY, library = library, animationRunning = false)
                vm.matchedCount = 0
            }
            "waiting" -> {
                // At 0 the count wraps to the number of used sizes instead of going negative.
                vm.matchedCount = if (vm.matchedCount <= 0) vm.usedSizes.size else vm.matchedCount - 1
                testState = TestState(id = "largee", position = null, stimuli = vm.usedSizes, showBackButton = true)
            }
            "color" -> {
                skipNextInit = true
                testState = initColor(vm, used = vm.usedColors, library = library)
                // Points the count at the last used colour, or 0 when none has been used.
                vm.matchedCount = if (vm.usedColors.isEmpty()) 0 else vm.usedColors.size - 1
            }
        }
    }

    // Keyed on the stage id only, so copies that change position or colour within a stage do not
    // rebuild the state. A pending skipNextInit flag is cleared and one run is skipped.
    LaunchedEffect(testState.id) {
        val state = testState
        if (skipNextInit) {
            skipNextInit = false
            return@LaunchedEffect
        }
        when (state.id) {
            "waiting" -> Unit
            "acuity" -> {
                val next = initVisual(vm, restart = false, library = library)
                // The running acuity state is kept unless animation is off or the fresh state has
                // a different colour, so a live animation is not restarted for nothing.
                if (!state.animationRunning || next.color != state.color) {
                    testState = next
                }
            }
            "largee" -> {
                // Uses the same startY mapping as the "largee" branch of retreat(), so both routes
                // start the E at the same height.
                val startY = 0.15f + (if (vm.phoneExpectedY in 0.05f..0.95f) vm.phoneExpectedY else 0.7f) * 0.7f
                testState = initMovement(
                    size = vm.targetSize,
                    startY = startY,
                    library = library,
                    animationRunning = state.animationRunning,
                )
            }
            "color" -> testState = initColor(vm, used = vm.usedColors, library = library)
        }
    }

    EyePalette(darkTheme = darkTheme) {
        if (results != null) {
            // results is never set back to null in this function, so the click-time read still
            // finds a value.
            ResultsScreen(results = results!!, onFinish = { onResults(results!!) })
        } else {
        TestScreen(
            testState = testState.copy(showSeeIt = showSeeIt),
            library = library,
            darkTheme = darkTheme,
            onToggleTheme = onToggleTheme,
            onExit = onExit,
            onForward = ::advance,
            onBackward = { if (testState.showBackButton) retreat() },
        )
        }
    }
}

@Composable
private fun EyeHeader(isDark: Boolean, onToggleTheme: () -> Unit, onExit: (() -> Unit)?) {
    val p = LocalEyePalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onExit != null) {
            Icon(PhosphorIcons.Regular.CaretLeft, "Back", Modifier.size(28.dp).clickable(onClick = onExit), p.title)
        } else {
            // Same 28dp size as the icon keeps the header height unchanged when no exit is
            // offered.
            Spacer(Modifier.size(28.dp))
        }
        Spacer(Modifier.weight(1f))
        val bg = if (isDark) Color(0xFF333333) else AppTheme.brand
        val label = if (isDark) "DARK" else "LIGHT"
        // clickable comes before background and padding, so the whole padded pill is tappable.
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
    Button(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = AppTheme.brand, disabledContainerColor = Disabled)) {
        Text(text, color = Color.White, fontSize = 16.sp)
    }
}

@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalEyePalette.current
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(50)) {
        Text(text, color = p.title, fontSize = 16.sp)
    }
}

/**
 * Falls back to LightPalette when no palette has been provided above this point.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

private val Disabled = Color(0xFFCCCCCC)
