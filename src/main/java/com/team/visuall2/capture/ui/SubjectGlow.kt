package com.team.visuall2.capture.ui

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.ceil

// Subject glow: a soft blurred halo hugging the outside of the subject's silhouette.

/** Default blur radius (px) of the glow beyond the silhouette. */
const val DEFAULT_GLOW_RADIUS: Float = 24f

/** Margin the glow needs around the matte at the default radius so the blur isn't clipped. */
val GLOW_PADDING: Int = ceil(DEFAULT_GLOW_RADIUS.toDouble()).toInt()

/**
 * Build the soft subject glow as a white ARGB bitmap: the subject matte's silhouette blurred into a
 * bloom (with ceil([blurRadius]) px of margin added on each side) with the hard silhouette cut away
 * (DST_OUT), so only the glow halo outside the outline remains.
 */
fun buildSubjectGlow(mask: Bitmap, blurRadius: Float = DEFAULT_GLOW_RADIUS): Bitmap {
    // Rounds up so the margin always covers the blur. For example, radius 24.3 gives 25 px, so a
    // 100×80 mask yields a 150×130 bitmap.
    val pad = ceil(blurRadius.toDouble()).toInt()
    val w = mask.width + pad * 2
    val h = mask.height + pad * 2
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val offset = pad.toFloat()
    // Alpha-only bitmap, so drawing it takes its colour from the paint.
    val alphaMask = mask.extractAlpha()

    // Source: the matte's silhouette, blurred into a bloom, drawn SRC_OVER (tinted white by the
    // paint) into the padded transparent bitmap.
    val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
    }
    canvas.drawBitmap(alphaMask, offset, offset, blurPaint)

    // Carve the hard silhouette OUT of that bloom (DST_OUT keeps the blur only where the subject is
    // NOT), so the glow sits solely outside the rim.
    val carvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
    // Same offset as the bloom, so the cut lines up exactly. It must come after the blur, or there
    // is nothing to carve.
    canvas.drawBitmap(alphaMask, offset, offset, carvePaint)

    // Larger than the mask by pad on each side, so draw it shifted by -pad to sit over the
    // subject.
    return out
}
