package com.team.visuall2

import android.graphics.Bitmap
import com.team.visuall2.capture.state.CapturedSubject

private class SegmentFound(
    private val activity: FileViewerActivity,
    private val source: Bitmap,
) {
    // Yields null when segmentation fails.
    suspend fun invoke(): List<CapturedSubject>? {
        // Any thrown exception becomes null, while an empty list means segment returned no
        // subjects.
        return runCatching {
            activity.segmenter.segment(source)
        }.getOrNull()
    }
}
