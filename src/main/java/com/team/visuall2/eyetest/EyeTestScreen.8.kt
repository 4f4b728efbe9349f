package com.team.visuall2.eyetest

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    val context = LocalContext.current
    // All three states are keyed to trialKey, so a new trial starts with no bitmap, a fresh timer
    // and no answer recorded.
    val plateBitmap = remember(trialKey) { mutableStateOf<Bitmap?>(null) }
    val remainingMs = remember(trialKey) { mutableStateOf(timerMs ?: 0L) }
    val answered = remember(trialKey) { mutableStateOf(false) }

    // Load the plate bitmap off the main thread.
    LaunchedEffect(trialKey) {
        // Keyed only on trialKey, so a new assetPath under the same trialKey does not reload the
        // plate.
        plateBitmap.value = withContext(Dispatchers.IO) { loadPlateBitmap(context, assetPath) }
    }

    val plateLoaded = plateBitmap.value != null

    // Count down from timerMs once the plate is loaded; on zero, submit "nothing detected".
    LaunchedEffect(trialKey, plateLoaded) {
        // The effect is also keyed on plateLoaded, so it restarts when the bitmap arrives; the run
        // before loading returns here without counting.
        if (timerMs == null || plateBitmap.value == null) return@LaunchedEffect
        // Resetting here means loading time is never taken from the answer time.
        remainingMs.value = timerMs
        while (remainingMs.value > 0 && !answered.value) {
            // Ticks are 50 ms, so timerMs = 3000 gives 60 ticks, about 3 s. A timerMs that is not
            // a multiple of 50 ends below zero, e.g. 120 goes 70, 20, -30.
            delay(50)
            remainingMs.value -= 50
        }
        // A tap during the last delay has already set answered, so the timeout never submits a
        // second answer.
        if (!answered.value) {
            answered.value = true
            onSelect(null)
        }
    }

    // Only the first answer of a trial is passed on.
    fun onNumber(n: Int?) {
        if (!answered.value) {
            answered.value = true
            onSelect(n)
        }
    }

    EyePage(
        isDark = isDark,
        onToggleTheme = onToggleTheme,
        onExit = onExit,
        answerContent = {
            NumberPad { onNumber(it) }
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Nothing", { onNumber(null) })
        }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val bitmap = plateBitmap.value
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Show a spinner until the plate is loaded and timed.
                if (bitmap != null && timerMs != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Ishihara plate",
                        contentScale = ContentScale.Fit,
                        colorFilter = plateFilter,
                        // Blur applied via RenderEffect on the graphics layer.
                        modifier = Modifier.fillMaxWidth().let {
                            if (plateRenderEffect != null) {
                                it.graphicsLayer { renderEffect = plateRenderEffect }
                            } else it
                        }
                    )
                } else {
                    CircularProgressIndicator()
                }
            }
            Spacer(Modifier.height(12.dp))
            if (timerMs != null && bitmap != null) {
                // Fraction of time left, e.g. 1500 of 3000 ms gives 0.5; coerceIn holds a negative
                // remainder at 0.
                LinearProgressIndicator(
                    progress = { (remainingMs.value.toFloat() / timerMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                )
            }
        }
    }
}
