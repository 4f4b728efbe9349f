package com.team.visuall2.eyetest

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.platform.LocalContext
import com.team.visuall2.api.BaselineGeneration
import com.team.visuall2.api.UserDataRepository

@Composable
fun EyeTestScreen(
    engine: EyeTestEngine,
    onBack: () -> Unit,
    /** Set in the verify flow; baselines are not synced then. */
    verifyContext: VerifyContext? = null,
    needsConfirm: Boolean = false,
    onExit: () -> Unit = onBack,
    onResultsAccepted: (EyeTestPhase.Results) -> Unit,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
    renderEffect: RenderEffect? = null,
) {
    val context = LocalContext.current
    // Each new engine phase recomposes and switches the page below.
    val phase by engine.phase.collectAsState()
    // Held at screen level, so the toggle survives phase changes and every page shares it.
    var gateOn by remember { mutableStateOf(false) }
    // Results whose save failed; kept so the save can be retried.
    var saveRetry by remember { mutableStateOf<EyeTestPhase.Results?>(null) }
    var showExitConfirm by remember { mutableStateOf(false) }

    fun persistResult(results: EyeTestPhase.Results) {
        UserDataRepository.saveEyeTestResult(context, results, object : UserDataRepository.WriteCallback {
            override fun onSaved() {
                saveRetry = null
            }

            override fun onError(message: String) {
                // Keeps the failed results so a retry resends the same ones. A later success
                // clears them.
                saveRetry = results
            }
        })
    }

    fun syncBaselines(results: EyeTestPhase.Results) {
        // In the verify flow syncing is skipped entirely, so baselines stay as they were.
        if (verifyContext != null) {
            return
        }
        BaselineGeneration.sync(context, results)
    }

    // Rebuilt only when saveRetry changes. It is null while nothing has failed, otherwise a lambda
    // that saves the stored results again.
    val retrySave: (() -> Unit)? = remember(saveRetry) {
        saveRetry?.let { results -> { persistResult(results) } }
    }

    // Asks for confirmation first when needed, otherwise leaves right away.
    fun requestExit() {
        if (needsConfirm) {
            showExitConfirm = true
            return
        }
        onExit()
    }

    // Keyed on onExit so a new callback gets a fresh lambda. The dialog flag is cleared before
    // leaving.
    val confirmExit: () -> Unit = remember(onExit) {
        {
            showExitConfirm = false
            onExit()
        }
    }

    MaterialTheme {
        Surface(modifier = modifier) {
            // Bound to a local so each branch can smart-cast, which the delegated phase cannot do.
            // Main plates pass 5000L where screening plates pass null.
            when (val current = phase) {
                is EyeTestPhase.Start -> StartGate(
                    gateOn,
                    { gateOn = !gateOn },
                    { engine.beginScreening() },
                    onBack,
                    ::requestExit,
                    verifyContext != null,
                )

                is EyeTestPhase.Screening -> PlatePage(
                    gateOn,
                    { gateOn = !gateOn },
                    ::requestExit,
                    current.trial,
                    "eyetest/plates/Screening Plates/${current.plateNumber}.png",
                    null,
                    colorFilter,
                    renderEffect,
                    { engine.answer(it) },
                )

                is EyeTestPhase.Main -> PlatePage(
                    gateOn,
                    { gateOn = !gateOn },
                    ::requestExit,
                    current.trial,
                    "eyetest/plates/${current.shade}/${current.type.folderName} Plates/${current.plateNumber}.png",
                    5000L,
                    colorFilter,
                    renderEffect,
                    { engine.answer(it) },
                )

                is EyeTestPhase.Results -> ResultsPage(
                    gateOn,
                    { gateOn = !gateOn },
                    ::requestExit,
                    current,
                    { onResultsAccepted(current) },
                    { engine.reset() },
                    verifyContext,
                    saveRetry,
                )
            }
        }
    }
}
