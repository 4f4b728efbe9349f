package com.team.visuall2.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

/** Turns CameraX analysis frames (YUV_420_888, the analysis default) into upright ARGB bitmaps. */
object FrameConverter {

    /** The frame as an ARGB_8888 bitmap, turned by its rotation so it shows upright. */
    fun toUprightBitmap(imageProxy: ImageProxy): Bitmap {
        val width = imageProxy.width
        val height = imageProxy.height
        val (yPlane, uPlane, vPlane) = imageProxy.planes
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Chroma is sampled once per 2×2 block of luma.
                val y = byteAt(yPlane, col, row)
                val u = byteAt(uPlane, col / 2, row / 2) - 128
                val v = byteAt(vPlane, col / 2, row / 2) - 128
                // Full-range BT.601, as camera frames are.
                pixels[row * width + col] = Color.rgb(
                    (y + 1.402f * v).toInt().coerceIn(0, 255),
                    (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255),
                    (y + 1.772f * u).toInt().coerceIn(0, 255),
                )
            }
        }
        val frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val rotation = imageProxy.imageInfo.rotationDegrees
        if (rotation == 0) return frame
        val turn = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(frame, 0, 0, width, height, turn, false)
    }

    private fun byteAt(plane: ImageProxy.PlaneProxy, x: Int, y: Int): Int =
        plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
}
