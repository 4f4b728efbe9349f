package com.team.visuall2.capture

import android.graphics.Bitmap
import android.util.Log

import com.team.visuall2.capture.state.CapturedSubject

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

/** Segments the captured photo into subjects; logs the failure and yields null if segmentation throws. */
private class SegmentSubjects(
    private val activity: CaptureActivity,
    private val photo: Bitmap,
) : suspend (CoroutineScope) -> List<CapturedSubject>? {
    /**
     * Any Throwable from segment but a cancellation is logged under the "CaptureActivity" tag and
     * turned into null; a cancellation goes on to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CapturedSubject>? = runCatching {
        activity.segmenter.segment(photo)
    }.onFailure { if (it is CancellationException) throw it; Log.e("CaptureActivity", "segment failed", it) }.getOrNull()
}
