/*
 * Packages an activity and a review as a suspend step that returns the simulated rendering of the
 * review's photo.
 */
package com.team.visuall2.capture

import android.graphics.Bitmap

import com.team.visuall2.capture.state.CapturePhase

import kotlinx.coroutines.CoroutineScope

/** Re-renders the review photo through [CaptureActivity.renderSimulated]. */
private class RerenderSimulatedBitmap(
    private val activity: CaptureActivity,
    private val review: CapturePhase.Review,
) : suspend (CoroutineScope) -> Bitmap {
    /**
     * The scope argument goes unused, and the photo is read from the review on each call.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap = activity.renderSimulated(review.photo)
}
