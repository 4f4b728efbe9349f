/*
 * Draws two Compose overlays for a colour probe, each placed in a BoxScope at a pixel anchor. One
 * is a readout pill with a swatch, the name and hex of a CenterColor, and an optional perceived
 * name. The other is a ring crosshair centred on the same anchor. The pill measures itself through
 * onSizeChanged and uses that size to centre itself above the anchor. Until that first measurement
 * arrives the size is zero, so the pill is placed using zero width and height.
 */
package com.team.visuall2.capture.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.team.visuall2.capture.CenterColor

/** Floating swatch + names primary (and perceived, if present) readout above the
 *  crosshair, kept horizontally inside the preview. [containerWidth] is the
 *  preview width in px, used to clamp the pill on-screen. */
@Composable
internal fun BoxScope.ColorProbeLoupe(
    color: CenterColor,
    anchor: Offset,
    containerWidth: Int,
) {
    // The offset lambda reads this state during placement, so a new measured size moves the pill
    // on the next layout pass.
    var pillSize by remember { mutableStateOf(IntSize.Zero) }
    Row(
        modifier = Modifier
            .offset {
                // With anchor.x 500, width 200 and container 1080 this gives 400, within 0..880.
                // With anchor.x 50 it gives -50, which is clamped to 0. The inner coerceAtLeast
                // keeps the upper bound at zero or more when the pill is wider than the container.
                val x = (anchor.x - pillSize.width / 2f)
                    .toInt()
                    .coerceIn(0, (containerWidth - pillSize.width).coerceAtLeast(0))
                // The 28dp lift clears the 14dp radius of the crosshair. Near the top edge the
                // value is clamped to 0, so the pill can overlap the ring.
                val y = (anchor.y - pillSize.height - 28.dp.toPx())
                    .toInt()
                    .coerceAtLeast(0)
                IntOffset(x, y)
            }
            .onSizeChanged { pillSize = it }
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xE6101010))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(color.argb))
                .border(2.dp, Color.White, RoundedCornerShape(8.dp)),
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(
                text = "${color.name}  ·  ${color.hex}",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // A second line appears only when a perceived name is present; otherwise the column
            // holds just the primary label.
            color.perceivedName?.let {
                Text(
                    text = "You see: $it",
                    color = Color(0xFFB8B8B8),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Small ring marker centred on [anchor]. */
@Composable
internal fun BoxScope.ColorProbeCrosshair(anchor: Offset, ringColor: Color?) {
    val density = LocalDensity.current
    // This is half of the 28dp canvas size, so subtracting it from the anchor puts the canvas
    // centre on the anchor.
    val halfPx = with(density) { 14.dp.toPx() }
    val mod = Modifier
        .offset { IntOffset((anchor.x - halfPx).toInt(), (anchor.y - halfPx).toInt()) }
        .size(28.dp)
    Canvas(modifier = mod) {
        val c = Offset(size.width / 2f, size.height / 2f)
        val r = size.minDimension / 2f
        // The optional fill is drawn first, so the later strokes sit on top of it.
        ringColor?.let { drawCircle(it, r * 0.55f, c) }
        drawCircle(Color.White, r, c, style = Stroke(width = 2.dp.toPx()))
        drawCircle(Color.Black, r * 0.55f, c, style = Stroke(width = 1.dp.toPx()))
        // Cross-hair ticks.
        val w = 2.dp.toPx()
        // Each tick runs from the outer ring inward to half the radius, leaving the centre clear.
        val t = r * 0.5f
        drawLine(Color.White, Offset(c.x - r, c.y), Offset(c.x - t, c.y), w)
        drawLine(Color.White, Offset(c.x + t, c.y), Offset(c.x + r, c.y), w)
        drawLine(Color.White, Offset(c.x, c.y - r), Offset(c.x, c.y - t), w)
        drawLine(Color.White, Offset(c.x, c.y + t), Offset(c.x, c.y + r), w)
    }
}
