// Stand-in for the Phosphor icons library: each icon the app uses is a plain placeholder of one
// solid shape on a 24x24 grid (a direction's arrowhead, a ring, a cross, a star), tinted by Icon.
package com.adamglin.phosphoricons.regular

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import com.adamglin.phosphoricons.RegularGroup

private fun icon(name: String, path: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathBuilder().apply(path).apply { close() }.nodes, fill = SolidColor(androidx.compose.ui.graphics.Color.Black))
        .build()

private fun PathBuilder.polygon(vararg xy: Float) {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
}

private val caretLeft = icon("CaretLeft") { polygon(16f, 4f, 16f, 20f, 6f, 12f) }
val RegularGroup.CaretLeft: ImageVector get() = caretLeft
private val caretRight = icon("CaretRight") { polygon(8f, 4f, 8f, 20f, 18f, 12f) }
val RegularGroup.CaretRight: ImageVector get() = caretRight
private val arrowLeft = icon("ArrowLeft") { polygon(3f, 12f, 12f, 4f, 12f, 9f, 21f, 9f, 21f, 15f, 12f, 15f, 12f, 20f) }
val RegularGroup.ArrowLeft: ImageVector get() = arrowLeft
private val arrowRight = icon("ArrowRight") { polygon(21f, 12f, 12f, 4f, 12f, 9f, 3f, 9f, 3f, 15f, 12f, 15f, 12f, 20f) }
val RegularGroup.ArrowRight: ImageVector get() = arrowRight
/**
 * ArrowClockwise here is one solid hexagon, not the circular arrow the library draws.
 */
private val arrowClockwise = icon("ArrowClockwise") { polygon(12f, 3f, 20f, 8f, 20f, 16f, 12f, 21f, 4f, 16f, 4f, 8f) }
val RegularGroup.ArrowClockwise: ImageVector get() = arrowClockwise
/**
 * Crosshair here is a solid plus, wider than Plus below, whereas the library's crosshair is a ring
 * with ticks.
 */
private val crosshair = icon("Crosshair") { polygon(10f, 2f, 14f, 2f, 14f, 10f, 22f, 10f, 22f, 14f, 14f, 14f, 14f, 22f, 10f, 22f, 10f, 14f, 2f, 14f, 2f, 10f, 10f, 10f) }
val RegularGroup.Crosshair: ImageVector get() = crosshair
private val plus = icon("Plus") { polygon(10f, 4f, 14f, 4f, 14f, 10f, 20f, 10f, 20f, 14f, 14f, 14f, 14f, 20f, 10f, 20f, 10f, 14f, 4f, 14f, 4f, 10f, 10f, 10f) }
val RegularGroup.Plus: ImageVector get() = plus
private val sparkle = icon("Sparkle") { polygon(12f, 2f, 14.5f, 9.5f, 22f, 12f, 14.5f, 14.5f, 12f, 22f, 9.5f, 14.5f, 2f, 12f, 9.5f, 9.5f) }
val RegularGroup.Sparkle: ImageVector get() = sparkle
