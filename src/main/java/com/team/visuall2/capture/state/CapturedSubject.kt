package com.team.visuall2.capture.state

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * One tappable subject as the user sees it.
 *
 * [box] is the subject's bounding box in source-image pixel coordinates.
 *
 * [mask] holds this subject's pixels, indexed from the top-left corner of [box];
 * its alpha marks where the subject is.
 */
data class CapturedSubject(
    val id: Int,
    val box: Rect,
    val mask: Bitmap,
)
