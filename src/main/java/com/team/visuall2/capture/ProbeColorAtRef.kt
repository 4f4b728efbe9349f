/*
 * Passes each x, y pair unchanged to the held activity's probeColorAt method.
 */
package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.probeColorAt]. */
private class ProbeColorAtRef(private val receiver: CaptureActivity) : (Int, Int) -> Unit {
    override fun invoke(x: Int, y: Int) {
        receiver.probeColorAt(x, y)
    }
}
