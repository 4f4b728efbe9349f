/*
 * Passes the chosen preset string straight to FileViewerActivity.selectPreset.
 */
package com.team.visuall2

private class SelectPresetHandler(
    private val receiver: FileViewerActivity,
) : (String) -> Unit {
    override fun invoke(preset: String) {
        receiver.selectPreset(preset)
    }
}
