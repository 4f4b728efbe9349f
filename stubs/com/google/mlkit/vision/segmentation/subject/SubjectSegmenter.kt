// Stand-in for ML Kit's SubjectSegmenter (com.google.mlkit:subject-segmentation), which no registry
// here serves. A plain segmenter instead of the model: the background is the colour at the
// picture's border, the pixels that stand out from it are foreground, and each connected
// foreground region is one subject, with its box and a confidence mask over that box (1 on the
// region, 0 elsewhere). It runs on its own thread; the Task answers on the main thread.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import kotlin.math.abs

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi, Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    /** The work ships inside the app: no optional module to download. */
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()

    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        val picture = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("only bitmap input images are segmented"))
        val upright = if (image.rotationDegrees == 0) picture else Bitmap.createBitmap(
            picture, 0, 0, picture.width, picture.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, false,
        )
        return Tasks.call(worker) { SubjectSegmentationResult(subjectsOf(upright)) }
    }

    override fun close() = worker.shutdown()

    private fun subjectsOf(picture: Bitmap): List<Subject> {
        val resultOptions = options.subjectResultOptions ?: return emptyList()
        val w = picture.width
        val h = picture.height
        val pixels = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
        val ground = borderColour(pixels, w, h)
        val region = IntArray(w * h) { if (standsOut(pixels[it], ground)) UNSEEN else GROUND }
        val subjects = mutableListOf<Subject>()
        for (seed in pixels.indices) {
            if (region[seed] != UNSEEN) continue
            // Flood the 4-connected foreground from the seed, marking it with the subject's number.
            val mark = subjects.size
            val members = mutableListOf(seed)
            region[seed] = mark
            var next = 0
            while (next < members.size) {
                val i = members[next++]
                val x = i % w
                val y = i / w
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1, if (y > 0) i - w else -1, if (y < h - 1) i + w else -1)) {
                    if (n >= 0 && region[n] == UNSEEN) {
                        region[n] = mark
                        members += n
                    }
                }
            }
            val left = members.minOf { it % w }
            val top = members.minOf { it / w }
            val boxWidth = members.maxOf { it % w } - left + 1
            val boxHeight = members.maxOf { it / w } - top + 1
            val mask = if (!resultOptions.confidenceMask) null else FloatBuffer.allocate(boxWidth * boxHeight).also { buffer ->
                for (i in members) buffer.put((i / w - top) * boxWidth + i % w - left, 1f)
            }
            subjects += Subject(mask, left, top, boxWidth, boxHeight)
        }
        return subjects
    }

    /** The per-channel median of the border pixels, so a subject touching the border does not shift it. */
    private fun borderColour(pixels: IntArray, w: Int, h: Int): Int {
        val border = pixels.indices.filter { it % w == 0 || it % w == w - 1 || it / w == 0 || it / w == h - 1 }
        fun median(channel: (Int) -> Int) = border.map { channel(pixels[it]) }.sorted()[border.size / 2]
        return Color.rgb(median(Color::red), median(Color::green), median(Color::blue))
    }

    private fun standsOut(pixel: Int, ground: Int): Boolean =
        maxOf(
            abs(Color.red(pixel) - Color.red(ground)),
            abs(Color.green(pixel) - Color.green(ground)),
            abs(Color.blue(pixel) - Color.blue(ground)),
        ) > STANDS_OUT

    private companion object {
        /** A channel this far from the background's marks a foreground pixel. */
        const val STANDS_OUT = 40
        const val UNSEEN = -1
        const val GROUND = -2
    }
}
