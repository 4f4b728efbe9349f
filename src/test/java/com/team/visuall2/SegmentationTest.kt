/*
 * Checks the path from a photo to one recoloured subject. SubjectSegmenterClient, once
 * ensureInstalled has reported Ready, turns a bitmap into CapturedSubjects, each a box in photo
 * coordinates plus a mask of the box's size. SubjectHit.at picks the subject under a tap by
 * reading those masks. DaltonizeCompositor recolours the whole photo, or only one subject by
 * mixing corrected and original pixels by mask alpha. Pictures are built pixel by pixel, so every
 * box, mask and colour is known, and native graphics mode gives real Bitmap pixels.
 */
package com.team.visuall2

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.team.visuall2.capture.DaltonizeCompositor
import com.team.visuall2.capture.segmentation.SubjectSegmenterClient
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.capture.state.SubjectHit
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * Android creates the app's manifest providers at start, ML Kit's start-up among them; Robolectric
 * only on first use. Call before ML Kit's InputImage is made (the segmenter, the camera, the reader).
 */
fun startMlKit() {
    // ML Kit's context outlives a test (Robolectric keeps static state in one JVM): start it once.
    if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SegmentationTest {
    private val deutan = profile(Daltonizer.Deficiency.DEUTAN, 100)

    @Test fun findsTheSubjectsOfAPhotoAndRecoloursTheOneTapped() {
        // A light ground with a red bar (5..24, 5..29) and a green disc of radius 8 around (45, 20).
        val inBar = { x: Int, y: Int -> x in 5..24 && y in 5..29 }
        val inDisc = { x: Int, y: Int -> (x - 45) * (x - 45) + (y - 20) * (y - 20) <= 64 }
        val photo = picture(60, 40) { x, y ->
            when {
                inBar(x, y) -> Color.rgb(200, 40, 40)
                inDisc(x, y) -> Color.rgb(40, 160, 60)
                else -> Color.rgb(238, 238, 238)
            }
        }
        startMlKit()
        val client = SubjectSegmenterClient()
        val states = mutableListOf<SubjectSegmenterClient.InstallState>()
        client.ensureInstalled(context()) { states += it }
        // Install states arrive through the callback; the test waits until the last one is Ready,
        // and the first one reported must be Checking.
        idleUntil { states.lastOrNull() == SubjectSegmenterClient.InstallState.Ready }
        assertEquals(SubjectSegmenterClient.InstallState.Checking, states.first())

        // segment suspends, so it runs in a coroutine; the Unconfined dispatcher starts it on this
        // thread and hands the result to done.
        val subjects = await<List<CapturedSubject>> { done ->
            CoroutineScope(Dispatchers.Unconfined).launch { done(client.segment(photo)) }
        }
        // The subjects are read after close, so they must not depend on the client staying open.
        client.close()
        // Rect right and bottom are exclusive. The bar's 5..24 by 5..29 gives Rect(5, 5, 25, 30),
        // and the disc reaches 8 either side of (45, 20), x 37..53 and y 12..28, giving Rect(37,
        // 12, 54, 29), in that order.
        assertEquals(listOf(Rect(5, 5, 25, 30), Rect(37, 12, 54, 29)), subjects.map { it.box })
        for ((subject, inShape) in subjects.zip(listOf(inBar, inDisc))) {
            val box = subject.box
            for (y in box.top until box.bottom) for (x in box.left until box.right) {
                // Mask pixels are box-relative, so mask (0, 0) is photo (box.left, box.top); each
                // is fully opaque inside the shape and clear outside it.
                assertEquals(if (inShape(x, y)) 255 else 0, Color.alpha(subject.mask.getPixel(x - box.left, y - box.top)))
            }
        }

        val disc = subjects[1]
        assertSame(disc, SubjectHit.at(subjects, 45, 20))
        // (37, 12) lies 8 left of and 8 above the centre, and 64 + 64 = 128 > 64, so it is in the
        // box but off the disc: the hit test reads the mask, not only the box.
        assertNull(SubjectHit.at(subjects, 37, 12)) // in the disc's box, off the disc
        assertNull(SubjectHit.at(subjects, 2, 2))

        val whole = DaltonizeCompositor.applyWhole(photo, deutan)
        val one = DaltonizeCompositor.apply(photo, disc, deutan)
        // The bar must change under full correction, or the comparison below could not tell
        // recolouring one subject from recolouring none.
        assertNotEquals(photo.getPixel(10, 10), whole.getPixel(10, 10))
        for (y in 0 until 40) for (x in 0 until 60) {
            // Only the disc takes the corrected colour; the red bar, though also a subject, keeps
            // the photo's pixels.
            assertEquals("($x, $y)", (if (inDisc(x, y)) whole else photo).getPixel(x, y), one.getPixel(x, y))
        }
    }

    /**
     * The faint mask has alpha 40 at x = 0 and 41 at x = 1, so (20, 0) misses and (21, 0) hits,
     * which puts the threshold between 40 and 41.
     */
    @Test fun aTapHitsWhereTheMaskIsAboveTheThresholdAndTheSmallestSubjectWins() {
        val faint = CapturedSubject(1, Rect(20, 0, 22, 1), picture(2, 1) { x, _ -> Color.argb(40 + x, 255, 255, 255) })
        assertNull(SubjectHit.at(listOf(faint), 20, 0))
        assertSame(faint, SubjectHit.at(listOf(faint), 21, 0))

        val opaque = { _: Int, _: Int -> Color.WHITE }
        val big = CapturedSubject(2, Rect(0, 0, 10, 10), picture(10, 10, opaque))
        // The small one's mask is clear on its left column.
        val small = CapturedSubject(3, Rect(2, 2, 5, 5), picture(3, 3) { x, _ -> if (x == 0) Color.TRANSPARENT else Color.WHITE })
        val subjects = listOf(big, small)
        // (3, 3) is opaque in the small mask, which wins over the big box around it; (2, 3) falls
        // on the small mask's clear left column and drops to the big one.
        assertSame(small, SubjectHit.at(subjects, 3, 3))
        assertSame(big, SubjectHit.at(subjects, 2, 3))
        assertSame(big, SubjectHit.at(subjects, 8, 8))
    }

    @Test fun theSubjectBlendsByItsMaskAlpha() {
        val photo = picture(3, 1) { _, _ -> Color.rgb(40, 160, 60) }
        val subject = CapturedSubject(0, Rect(0, 0, 3, 1), picture(3, 1) { x, _ -> Color.argb(intArrayOf(0, 128, 255)[x], 255, 255, 255) })
        val out = DaltonizeCompositor.apply(photo, subject, deutan)
        val corrected = DaltonizeCompositor.applyWhole(photo, deutan).getPixel(0, 0)
        val original = photo.getPixel(0, 0)
        assertEquals(original, out.getPixel(0, 0))
        assertEquals(corrected, out.getPixel(2, 0))
        for (channel in listOf(Color::red, Color::green, Color::blue)) {
            // Alpha 128 should land near the midpoint, but half uses integer division and 128/255
            // is not exactly one half, so each channel may be off by up to 2.
            val half = (channel(original) + channel(corrected)) / 2
            assertTrue("$half vs ${channel(out.getPixel(1, 0))}", abs(half - channel(out.getPixel(1, 0))) <= 2)
        }
    }

    @Test fun noDeficiencyOrZeroSeverityOrAnEmptyBoxLeavesThePictureAlone() {
        val photo = picture(4, 4) { x, y -> Color.rgb(60 * x, 200 - 40 * y, 90) }
        val whole = CapturedSubject(0, Rect(0, 0, 4, 4), picture(4, 4) { _, _ -> Color.WHITE })
        // Deficiency NONE, and DEUTAN at 0 %, must each return the exact pixels, both for the
        // whole picture and for a subject covering it.
        for (profile in listOf(profile(Daltonizer.Deficiency.NONE, 100), profile(Daltonizer.Deficiency.DEUTAN, 0))) {
            assertArrayEquals(pixels(photo), pixels(DaltonizeCompositor.applyWhole(photo, profile)))
            assertArrayEquals(pixels(photo), pixels(DaltonizeCompositor.apply(photo, whole, profile)))
        }
        // A box from (10, 10) lies wholly outside the 4 by 4 photo, so the mask covers no pixel
        // and nothing changes.
        val outside = whole.copy(box = Rect(10, 10, 14, 14))
        assertArrayEquals(pixels(photo), pixels(DaltonizeCompositor.apply(photo, outside, deutan)))
    }

    private fun profile(deficiency: Daltonizer.Deficiency, severityPct: Int) =
        FilterProfile(deficiency, severityPct, enabled = true, source = FilterSource.MANUAL, savedAtMs = 0L)

    /**
     * Pixels are filled row by row: index i is (i % w, i / w), so for w = 3 index 4 is (1, 1).
     * ARGB_8888 keeps the alpha that the masks need.
     */
    private fun picture(w: Int, h: Int, colourAt: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(w * h) { colourAt(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
}
