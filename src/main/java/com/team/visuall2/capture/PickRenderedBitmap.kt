package com.team.visuall2.capture

import android.graphics.Bitmap

import com.team.visuall2.capture.state.CapturePhase
import com.team.visuall2.capture.state.CapturedSubject

import kotlinx.coroutines.CoroutineScope

/** Renders the review photo for the picked subject. */
private class PickRenderedBitmap(
    private val activity: CaptureActivity,
    private val review: CapturePhase.Review,
    private val subject: CapturedSubject,
) : suspend (CoroutineScope) -> Bitmap {
    /**
     * The subject is passed to render as is; review.photo is read when invoked, not at
     * construction.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap = activity.render(review.photo, subject)
}
