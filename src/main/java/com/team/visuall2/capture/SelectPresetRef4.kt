package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.selectPreset]. */
private class SelectPresetRef4(private val receiver: CaptureActivity) :
    Function1<String, Unit> {
    override fun invoke(preset: String) {
        // Forwards the preset string unchanged to the activity held since construction.
        receiver.selectPreset(preset)
    }
}
