/*
 * Forwards each no-argument call to openFilterEditor on the one activity it holds.
 */
package com.team.visuall2.capture

/** Bound reference to [CaptureActivity.openFilterEditor]. */
private class OpenFilterEditorRef(private val receiver: CaptureActivity) : () -> Unit {
    override fun invoke() {
        receiver.openFilterEditor()
    }
}
