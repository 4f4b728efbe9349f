/*
 * Forwards the segmentation toggle's boolean to the activity's onToggleSegment.
 */
package com.team.visuall2

private class ToggleSegmentHandler(
    private val receiver: FileViewerActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.onToggleSegment(enabled)
    }
}
