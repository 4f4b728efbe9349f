/*
 * Holds a bitmap and a subject, then returns the bitmap from the activity's renderSubject when
 * invoked.
 */
package com.team.visuall2

import android.graphics.Bitmap
import com.team.visuall2.capture.state.CapturedSubject

private class RerenderSubjectRender(
    private val activity: FileViewerActivity,
    private val source: Bitmap,
    private val subject: CapturedSubject,
) {
    fun invoke(): Bitmap = activity.renderSubject(source, subject)
}
