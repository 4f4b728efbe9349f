/*
 * Holds the activity, review phase and subject together, so that a later suspend call can
 * re-render that photo.
 */
package com.team.visuall2.capture

import android.graphics.Bitmap

import com.team.visuall2.capture.state.CapturePhase
import com.team.visuall2.capture.state.CapturedSubject

// CaptureActivity.rerender에서 리뷰 사진을 주어진 피사체 기준으로 다시 렌더링한다.
internal class RerenderSelectedBitmap(
    private val activity: CaptureActivity,
    private val review: CapturePhase.Review,
    private val subject: CapturedSubject,
) {
    /**
     * The photo and subject are fixed at construction, so each call renders the same pair.
     */
    suspend operator fun invoke(): Bitmap = activity.render(review.photo, subject)
}
