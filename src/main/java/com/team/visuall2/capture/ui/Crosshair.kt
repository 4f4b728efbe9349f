package com.team.visuall2.capture.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Reticle centred in the canvas. Strokes are drawn in the [contrast] colour over a wider,
 * translucent halo of the opposite colour, plus a centre dot. [style] selects the silhouette
 * (cross / circle / corner brackets).
 */
@Composable
fun Crosshair(style: CrosshairStyle, contrast: CrosshairContrast, modifier: Modifier = Modifier) {
    // Drawn at the canvas centre, so the reticle follows whatever size the modifier gives the
    // canvas.
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)
        val stroke = contrast.color
        // opposite of the stroke, at partial alpha: a broad contrasting under-stroke (1.5 dp thicker
        // per side) that keeps the over-colour separated from whatever it sits against. Adapts both
        // ways, mirroring the stroke.
        val halo = (if (stroke == Color.White) Color.Black else Color.White).copy(alpha = 0.55f)
        // Equal to lineW plus 3 dp, which leaves the halo showing 1.5 dp past each edge of the
        // stroke.
        val haloW = 2.5f.dp.toPx() + 3.dp.toPx()
        val lineW = 2.5f.dp.toPx()

        // Halo first, so the narrower stroke drawn next covers its middle and only the rim stays
        // visible.
        drawStyle(style, center, halo, haloW)
        drawStyle(style, center, stroke, lineW)

        val dotW = 1.5f.dp.toPx()
        // The extra 1.5 dp matches the halo margin around the strokes.
        drawCircle(halo, radius = dotW + 1.5f.dp.toPx(), center = center)
        drawCircle(stroke, radius = dotW, center = center)
    }
}

private fun DrawScope.drawStyle(style: CrosshairStyle, center: Offset, color: Color, width: Float) {
    // Exhaustive over the enum, so a new style will not compile until it has a branch here.
    when (style) {
        CrosshairStyle.CROSS -> drawCross(center, color, width)
        CrosshairStyle.CIRCLE -> drawRing(center, color, width)
        CrosshairStyle.BRACKETS -> drawBrackets(center, color, width)
    }
}

private fun DrawScope.drawCross(center: Offset, color: Color, width: Float) {
    val arm = 11.dp.toPx()
    val gap = 4.dp.toPx()
    val cx = center.x
    val cy = center.y
    // The 4 dp gap keeps the arms clear of the 1.5 dp centre dot. Each arm runs from 4 dp to 11 dp
    // out.
    drawLine(color, Offset(cx - arm, cy), Offset(cx - gap, cy), width)
    drawLine(color, Offset(cx + gap, cy), Offset(cx + arm, cy), width)
    drawLine(color, Offset(cx, cy - arm), Offset(cx, cy - gap), width)
    drawLine(color, Offset(cx, cy + gap), Offset(cx, cy + arm), width)
}

private fun DrawScope.drawRing(center: Offset, color: Color, width: Float) {
    drawCircle(color, radius = 10.dp.toPx(), center = center, style = Stroke(width = width))
}

// Four L-corners around the centre.
private fun DrawScope.drawBrackets(center: Offset, color: Color, width: Float) {
    val arm = 11.dp.toPx() // half-extent to the bracket corner
    val leg = 6.dp.toPx()  // length of each corner leg
    // The signs pick the quadrant. Each corner sits 11 dp out on both axes, with legs pointing 6
    // dp back toward the axes.
    for (sx in intArrayOf(-1, 1)) for (sy in intArrayOf(-1, 1)) {
        val cx = center.x + sx * arm
        val cy = center.y + sy * arm
        drawLine(color, Offset(cx, cy), Offset(cx - sx * leg, cy), width)
        drawLine(color, Offset(cx, cy), Offset(cx, cy - sy * leg), width)
    }
}
