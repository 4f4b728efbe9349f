/*
 * Captures the context, load-failure flag, initial filter collection and eye-test results states,
 * so a no-argument callback can start load.
 */
package com.team.visuall2.filter

import android.content.Context
import androidx.compose.runtime.MutableState
import com.team.visuall2.eyetest.EyeTestPhase

internal class ScreenLoader(
    private val context: Context,
    private val loadFailed: MutableState<Boolean>,
    private val initial: MutableState<FilterCollection>,
    private val eyeTest: MutableState<EyeTestPhase.Results?>
) : () -> Unit {
    override fun invoke() =
        load(context, loadFailed, initial, eyeTest)
}
