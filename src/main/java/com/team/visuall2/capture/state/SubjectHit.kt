package com.team.visuall2.capture.state

import android.graphics.Color

/**
 * Maps a tap on the frozen photo to the subject the user meant.
 *
 * A point hits a subject when it falls inside that subject's bounding box AND
 * the tap pixel is on the subject's OWN mask. Bounding boxes ≠ silhouettes, so
 * box-only hit-testing would swallow taps meant for neighbouring subjects. The
 * mask check is the disambiguation.
 *
 * A tap that falls inside several boxes resolves to the smallest one.
 *
 * Coordinates are source-image pixels.
 */
object SubjectHit {
    /**
     * A pixel is on the mask when its alpha is above this value (~15 % coverage).
     */
    private const val MASK_HIT_ALPHA = 40

    /** The smallest subject whose mask is opaque at ([x], [y]), or null for empty space. */
    fun at(subjects: List<CapturedSubject>, x: Int, y: Int): CapturedSubject? =
        subjects
            .filter { it.box.contains(x, y) && maskAlphaAt(it, x, y) > MASK_HIT_ALPHA }
            .minByOrNull { it.box.width() * it.box.height() }

    private fun maskAlphaAt(subject: CapturedSubject, x: Int, y: Int): Int {
        // Mask coordinates are box-relative: a tap at (120, 80) on a box with left 100 and top 50
        // reads mask pixel (20, 30).
        val lx = x - subject.box.left
        val ly = y - subject.box.top
        // A mask smaller than its box reads as transparent here instead of making getPixel throw.
        if (lx < 0 || ly < 0 || lx >= subject.mask.width || ly >= subject.mask.height) return 0
        // A hit needs alpha 41 or more; 40 out of 255 is about 16 %.
        return Color.alpha(subject.mask.getPixel(lx, ly))
    }
}
