package com.team.visuall2

import android.graphics.Bitmap
import com.team.visuall2.capture.state.CapturedSubject
import kotlin.coroutines.cancellation.CancellationException

private class SegmentFound(
    private val activity: FileViewerActivity,
    private val source: Bitmap,
) {
    // Yields null when segmentation fails.
    suspend fun invoke(): List<CapturedSubject>? {
        // Any thrown exception but a cancellation becomes null, while an empty list means segment
        // returned no subjects.
        return runCatching {
            activity.segmenter.segment(source)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
}
