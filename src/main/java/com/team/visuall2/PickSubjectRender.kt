/*
 * Holds a bitmap and a subject so the activity's renderSubject can run later with no arguments.
 */
package com.team.visuall2

import android.graphics.Bitmap
import com.team.visuall2.capture.state.CapturedSubject

private class PickSubjectRender(
    private val activity: FileViewerActivity,
    private val source: Bitmap,
    private val subject: CapturedSubject,
) {
    fun invoke(): Bitmap = activity.renderSubject(source, subject)
}
