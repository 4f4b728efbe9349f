/*
 * Wraps one activity so a no-argument callback triggers its capture.
 */
package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.capture]. */
private class CaptureRef(private val receiver: CaptureActivity) : () -> Unit {
    override fun invoke() {
        receiver.capture()
    }
}
