/*
 * Adapts the activity's selectMode into a one-argument function that other code can hold and call.
 */
package com.team.visuall2.capture

import com.team.visuall2.capture.state.CaptureFilterMode

/** Bound reference to [CaptureActivity.selectMode]. */
private class SelectModeRef(private val receiver: CaptureActivity) : (CaptureFilterMode) -> Unit {
    override fun invoke(mode: CaptureFilterMode) {
        receiver.selectMode(mode)
    }
}
