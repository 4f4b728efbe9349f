// Stands in for PhotoView (com.github.chrisbanes:PhotoView, not served): an ImageView that shows its
// picture fitted and centred, zooms with two fingers, pans with one, and tells where the picture is drawn.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

class PhotoView(context: Context) : ImageView(context) {
    val attacher = PhotoViewAttacher(this)

    init {
        scaleType = ScaleType.MATRIX
        setOnTouchListener(attacher)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        attacher.reset()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        attacher.reset()
    }
}

/** Keeps the picture's matrix: the fit into the view, then the user's zoom and pan on top of it. */
class PhotoViewAttacher(private val view: ImageView) : View.OnTouchListener {
    private val fit = Matrix()
    private val zoom = Matrix()
    private val shown = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val current = FloatArray(9).also { zoom.getValues(it) }[Matrix.MSCALE_X]
            val factor = (current * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE) / current
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            show()
            return true
        }
    })

    /** Where the picture is drawn, in the view's coordinates; null without a picture. */
    val displayRect: RectF?
        get() {
            val d = view.drawable ?: return null
            return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()).also { shown.mapRect(it) }
        }

    /** Fits the picture into the view again and drops the zoom. */
    fun reset() {
        val d = view.drawable
        fit.reset()
        zoom.reset()
        if (d != null && view.width > 0 && view.height > 0 && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            fit.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()),
                Matrix.ScaleToFit.CENTER,
            )
        }
        show()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        // The pan follows the centre of the fingers still down, so adding or lifting one does not jump.
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var x = 0f
        var y = 0f
        var count = 0
        for (i in 0 until event.pointerCount) if (i != lifted) {
            x += event.getX(i)
            y += event.getY(i)
            count++
        }
        if (count == 0) return true
        x /= count
        y /= count
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            zoom.postTranslate(x - lastX, y - lastY)
            show()
        }
        lastX = x
        lastY = y
        return true
    }

    /** Keeps the picture on screen: centred along a side where it is smaller than the view, else edge to edge. */
    private fun show() {
        shown.set(fit)
        shown.postConcat(zoom)
        val rect = displayRect
        if (rect != null) {
            val dx = settle(rect.left, rect.right, view.width.toFloat())
            val dy = settle(rect.top, rect.bottom, view.height.toFloat())
            zoom.postTranslate(dx, dy)
            shown.postTranslate(dx, dy)
        }
        view.imageMatrix = shown
    }

    private fun settle(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2f - start
        start > 0f -> -start
        end < size -> size - end
        else -> 0f
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 5f
    }
}
