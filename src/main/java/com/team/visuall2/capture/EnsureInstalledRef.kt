/*
 * Lets callers run the activity's ensureInstalled through a plain no-argument function.
 */
package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.ensureInstalled]. */
private class EnsureInstalledRef(private val receiver: CaptureActivity) : () -> Unit {
    override fun invoke() {
        receiver.ensureInstalled()
    }
}
