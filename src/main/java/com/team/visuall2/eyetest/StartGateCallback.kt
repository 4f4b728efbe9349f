/*
 * Copies a user-data fetch into three shared states: the calibration profile, whether an eye test
 * was done, and a loaded flag.
 */
package com.team.visuall2.eyetest

import androidx.compose.runtime.MutableState
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.calibration.CalibrationProfile

class StartGateCallback(
    private val profileState: MutableState<CalibrationProfile?>,
    private val hasPreviousTestState: MutableState<Boolean>,
    private val loadedState: MutableState<Boolean>,
) : UserDataRepository.FetchCallback {
    override fun onLoaded(data: UserDataRepository.UserData) {
        profileState.value = data.calibration
        hasPreviousTestState.value = data.eyeTestDone
        // The loaded flag is set after the other two values.
        loadedState.value = true
    }

    override fun onError(message: String) {
        // A failed fetch still marks loading done, and the profile and prior-test flag keep their
        // earlier values.
        loadedState.value = true
    }
}
