/*
 * Writes the eye-test results from a successful user-data fetch into shared Compose state as the
 * baseline.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState
import com.team.visuall2.api.UserDataRepository

class EyeTestBaselineCallback(
    private val baselineState: MutableState<EyeTestPhase.Results?>,
) : UserDataRepository.FetchCallback {
    /**
     * Each successful load overwrites whatever baseline was there before.
     */
    override fun onLoaded(data: UserDataRepository.UserData) { baselineState.value = data.eyeTest }
    override fun onError(message: String) { /* Errors are ignored; the baseline is left unchanged. */ }
}
