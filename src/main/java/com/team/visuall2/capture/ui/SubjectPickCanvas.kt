/*
 * Shows the rendered photo fitted and centered in the canvas. Subjects that are not selected get a
 * faint white mask with a moving light band, and the selected subject gets a glow built from its
 * mask. Taps are mapped back to photo pixels and passed to onPick. When probeEnabled is set, a
 * long-press drag reports the photo pixel under a point above the finger through onProbe, then
 * calls onProbeEnd. The tap handler, the probe handler and the draw block each repeat the same
 * fit-center math, so a change to the layout must be made in all three.
 */
package com.team.visuall2.capture.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.team.visuall2.capture.state.CapturedSubject
import kotlin.math.min

/** How far the probe point is placed above the finger. */
private val PROBE_FINGER_LIFT = 72.dp

@Composable
fun SubjectPickCanvas(
    photoWidth: Int,
    photoHeight: Int,
    rendered: Bitmap,
    subjects: List<CapturedSubject>,
    selectedId: Int?,
    onPick: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    probeEnabled: Boolean = false,
    onProbe: (imgX: Int, imgY: Int, fingerX: Float, fingerY: Float) -> Unit = { _, _, _, _ -> },
    onProbeEnd: () -> Unit = {},
) {
    val renderedImage = rendered.asImageBitmap()
    val selected = subjects.firstOrNull { it.id == selectedId }
    // Keyed on the selected id and its mask, so the glow bitmap is rebuilt only when the selection
    // changes, not on every shimmer frame.
    val glowImage = remember(selectedId, selected?.mask) {
        selected?.let { buildSubjectGlow(it.mask).asImageBitmap() }
    }
    // Runs from 0 to 1 linearly over 1700 ms, then restarts at 0.
    val transition = rememberInfiniteTransition(label = "subjectShimmer")
    val shimmer by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1700, easing = LinearEasing)),
        label = "subjectShimmerSweep",
    )

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(subjects, photoWidth, photoHeight) {
                // Example: a 1080x1920 canvas and a 4000x3000 photo give scale 0.27, dstH 810 and
                // top 555. A tap at (540, 960) maps to pixel (2000, 1500). Taps in the empty bars
                // fall outside the range and are ignored. The handler restarts when subjects or
                // the photo size change.
                detectTapGestures { tap ->
                    if (photoWidth == 0 || photoHeight == 0) return@detectTapGestures
                    val scale = min(size.width / photoWidth.toFloat(), size.height / photoHeight.toFloat())
                    val dstW = photoWidth * scale
                    val dstH = photoHeight * scale
                    val left = (size.width - dstW) / 2f
                    val top = (size.height - dstH) / 2f
                    val imgX = ((tap.x - left) / scale).toInt()
                    val imgY = ((tap.y - top) / scale).toInt()
                    if (imgX in 0 until photoWidth && imgY in 0 until photoHeight) {
                        onPick(imgX, imgY)
                    }
                }
            }
            // Long-press-drag reports the image pixel under a point lifted above the finger.
            .pointerInput(photoWidth, photoHeight, probeEnabled) {
                // Returns before a listener is installed. Because probeEnabled is a key, toggling
                // it restarts this block.
                if (!probeEnabled) return@pointerInput
                val lift = PROBE_FINGER_LIFT.toPx()
                fun report(finger: Offset) {
                    if (photoWidth == 0 || photoHeight == 0) return
                    // Unlike taps, coordinates are clamped to the image edge rather than dropped,
                    // so dragging into a bar reports the nearest edge pixel. fingerX and liftedY
                    // are canvas pixels.
                    val liftedY = finger.y - lift
                    val scale = minOf(size.width / photoWidth.toFloat(), size.height / photoHeight.toFloat())
                    val left = (size.width - photoWidth * scale) / 2f
                    val top = (size.height - photoHeight * scale) / 2f
                    val imgX = ((finger.x - left) / scale).toInt().coerceIn(0, photoWidth - 1)
                    val imgY = ((liftedY - top) / scale).toInt().coerceIn(0, photoHeight - 1)
                    onProbe(imgX, imgY, finger.x, liftedY)
                }
                // The first report happens as soon as the long press is recognised. Both end and
                // cancel call onProbeEnd, so the caller is told once the probe stops, however it
                // stops.
                detectDragGesturesAfterLongPress(
                    onDragStart = { report(it) },
                    onDrag = { change, _ -> report(change.position) },
                    onDragEnd = onProbeEnd,
                    onDragCancel = onProbeEnd,
                )
            },
    ) {
        // Must match the fit-center math in both pointer handlers, or taps would map to pixels
        // other than the ones drawn.
        val scale = min(size.width / photoWidth.toFloat(), size.height / photoHeight.toFloat())
        val dstW = photoWidth * scale
        val dstH = photoHeight * scale
        val left = (size.width - dstW) / 2f
        val top = (size.height - dstH) / 2f
        drawImage(
            image = renderedImage,
            dstOffset = IntOffset(left.toInt(), top.toInt()),
            dstSize = IntSize(dstW.toInt(), dstH.toInt()),
        )
        // The selected subject is skipped here because it is drawn with the glow below.
        for (subject in subjects) {
            if (selectedId != null && subject.id == selectedId) continue
            // The box is in photo pixels, so it is scaled and shifted by the letterbox offset, the
            // same way the photo is.
            val subjectLeft = left + subject.box.left * scale
            val subjectTop = top + subject.box.top * scale
            val subjectWidth = subject.box.width() * scale
            val subjectHeight = subject.box.height() * scale
            val maskImage = subject.mask.asImageBitmap()
            val maskOffset = IntOffset(subjectLeft.toInt(), subjectTop.toInt())
            val maskSize = IntSize(subjectWidth.toInt(), subjectHeight.toInt())
            // The layer is bounded to the subject's box, so the SrcAtop band below paints only
            // where the mask left pixels in this layer. The restore at the end of the loop
            // composites the layer and must stay paired with this call.
            drawContext.canvas.saveLayer(
                bounds = Rect(
                    subjectLeft,
                    subjectTop,
                    subjectLeft + subjectWidth,
                    subjectTop + subjectHeight,
                ),
                paint = Paint(),
            )
            // SrcIn tinting keeps the mask's alpha but turns every covered pixel white, drawn at
            // 28% opacity.
            drawImage(
                image = maskImage,
                dstOffset = maskOffset,
                dstSize = maskSize,
                alpha = 0.28f,
                colorFilter = ColorFilter.tint(Color.White, BlendMode.SrcIn),
            )
            // Each id shifts the phase by 0.18, so subjects shimmer out of step. With shimmer 0.9
            // and id 1, travel is 1.08 % 1 = 0.08.
            val travel = (shimmer + subject.id * 0.18f) % 1f
            val band = subjectWidth * 0.45f
            // The band is 45% of the box width. For width 200 the band is 90, and startX moves
            // from 90 px left of the box to 290 px right of its left edge, so the band enters and
            // leaves fully.
            val startX = subjectLeft + (-band + travel * (subjectWidth + band * 2f))
            drawRect(
                brush = Brush.linearGradient(
                    0f to Color.Transparent,
                    0.5f to Color.White.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                    start = Offset(startX, subjectTop),
                    end = Offset(startX + band, subjectTop + subjectHeight),
                ),
                topLeft = Offset(subjectLeft, subjectTop),
                size = Size(subjectWidth, subjectHeight),
                blendMode = BlendMode.SrcAtop,
            )
            drawContext.canvas.restore()
        }
        // The padding is multiplied by scale like the photo pixels are, and it widens the box on
        // every side before the glow is drawn.
        if (selected != null && glowImage != null) {
            val pad = GLOW_PADDING
            val glowOffsetX = (left + selected.box.left * scale - pad * scale).toInt()
            val glowOffsetY = (top + selected.box.top * scale - pad * scale).toInt()
            val glowWidth = (selected.box.width() * scale + 2 * pad * scale).toInt()
            val glowHeight = (selected.box.height() * scale + 2 * pad * scale).toInt()
            drawImage(
                image = glowImage,
                dstOffset = IntOffset(glowOffsetX, glowOffsetY),
                dstSize = IntSize(glowWidth, glowHeight),
            )
        }
    }
}
