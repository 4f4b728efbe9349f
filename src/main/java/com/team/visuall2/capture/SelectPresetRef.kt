/*
 * Forwards each preset string, unchanged, to selectPreset on the held activity.
 */
package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.selectPreset]. */
private class SelectPresetRef(private val receiver: CaptureActivity) : (String) -> Unit {
    override fun invoke(preset: String) {
        receiver.selectPreset(preset)
    }
}
