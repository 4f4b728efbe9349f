package com.team.visuall2.capture.state

import android.graphics.Bitmap

/**
 * The Scan flow's phases.
 *
 * PREVIEW   → live feed.
 * SEGMENTING→ frozen frame while it is being segmented.
 * REVIEW    → frozen photo with its tappable subjects.
 */
sealed interface CapturePhase {
    /**
     * Every Preview is equal, so phase checks need no fields.
     */
    data object Preview : CapturePhase

    /**
     * Holds the frozen frame until segmentation produces a Review.
     */
    data class Segmenting(val photo: Bitmap) : CapturePhase

    /**
     * [rendered] is the post-edit display. It starts as [photo].
     */
    data class Review(
        val photo: Bitmap,
        val subjects: List<CapturedSubject>,
        val selectedId: Int? = null,
        val rendered: Bitmap = photo,
    ) : CapturePhase
}
