package com.team.visuall2.util

import android.content.Context

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One-time, spotlight-style first-run tour: each step names a piece of UI
 * and the screen dims everywhere except that element.
 *
 * Wiring is two halves:
 *   1. The screen root is wrapped in [TourScaffold], which supplies the
 *      registry plus the overlay itself.
 *   2. Any composable inside that screen can opt in with the [tourTarget]
 *      modifier — key-based, so the step list (plain data in the screen)
 *      never threads composables through.
 *
 * Steps whose target doesn't exist on the current tab (or isn't laid out
 * yet) degrade to a centered card with no cutout.
 */

private val LocalTourTargets: ProvidableCompositionLocal<TourTargetRegistry?> =
    staticCompositionLocalOf { null }

/** A no-op modifier outside [TourScaffold]. */
fun Modifier.tourTarget(key: String): Modifier = composed {
    // Outside a TourScaffold this returns the modifier unchanged, so screens can tag targets
    // without knowing whether a tour is present.
    val registry = LocalTourTargets.current ?: return@composed this
    // Remembered per registry and key so each recomposition passes the same callback instead of a
    // new lambda.
    val onPositioned: (LayoutCoordinates) -> Unit =
        remember(registry, key) {
            { coords ->
                if (coords.isAttached) registry.bounds[key] = coords.boundsInRoot()
            }
        }
    onGloballyPositioned(onPositioned)
}

/** Wraps a screen ROOT: provides the target registry and renders the overlay
 *  on top of [content] when [pageKey]'s tour hasn't been seen yet. No-op once
 *  marked seen. */
@Composable
fun TourScaffold(
    pageKey: String,
    steps: List<TourStep>,
    content: @Composable () -> Unit,
) {
    // A single registry for the life of this scaffold, so recorded bounds survive recomposition.
    val registry = remember { TourTargetRegistry() }
    CompositionLocalProvider(LocalTourTargets provides registry) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Composed after content so the overlay draws above it and receives touches first.
            FeatureTour(pageKey, steps, registry)
        }
    }
}

@Composable
private fun FeatureTour(
    pageKey: String,
    steps: List<TourStep>,
    registry: TourTargetRegistry,
) {
    // With no steps nothing is shown and the page is never marked seen; steps[index] below also
    // relies on this.
    if (steps.isEmpty()) return
    val context = LocalContext.current
    // The seen flag is read once, on first composition; a later pageKey change does not re-read
    // it.
    var open by remember { mutableStateOf(!TourPrefs.seen(context, pageKey)) }
    if (!open) return

    // The index survives recomposition, so steps must keep at least index + 1 entries while the
    // tour is open.
    var index by remember { mutableIntStateOf(0) }
    val step = steps[index]
    val isLast = index == steps.lastIndex

    // Null when the step has no targetKey or its target has not yet reported bounds.
    val hole = step.targetKey?.let { registry.bounds[it] }

    val density = LocalDensity.current
    // The spotlight extends 8dp past each side of the target, e.g. 24px at density 3. Half of it,
    // 12px, is the ring's stroke width.
    val pad = with(density) { 8.dp.toPx() }
    val holeCorner = with(density) { 16.dp.toPx() }
    val cardGap = with(density) { 14.dp.toPx() }

    // Animate the hole between steps instead of snapping. Fall back to a zero
    // rect while it's absent — animation must be called unconditionally, so
    // this is branch-free. The Canvas only cuts the hole when `hole` is
    // non-null, so the fallback is never visible.
    val holeLeft by animateFloatAsState(hole?.left ?: 0f, label = "spotLeft")
    val holeTop by animateFloatAsState(hole?.top ?: 0f, label = "spotTop")
    val holeRight by animateFloatAsState(hole?.right ?: 0f, label = "spotRight")
    val holeBottom by animateFloatAsState(hole?.bottom ?: 0f, label = "spotBottom")

    // About 80% opaque black.
    val scrim = Color(0xCC000000)

    // Both Skip and Got it end here, so skipping also marks the page as seen.
    fun finish() {
        TourPrefs.markSeen(context, pageKey)
        open = false
    }

    // Full-screen blocker: swallows taps so nothing behind the dim gets
    // them — the way out is "Got it" / "Skip".
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        // Hole bounds are root coordinates, so this assumes the overlay spans the root from its
        // origin.
        val screenHeight = constraints.maxHeight.toFloat()
        // The card's measured height in px. It is 0 until the first layout and carries over
        // between steps, so placement can adjust one frame later.
        val cardHeightPx = remember { mutableStateOf(0) }

        // Scrim minus the hole (EvenOdd), so the spotlighted element stays
        // undimmed; a thin accent ring marks its edge.
        Canvas(Modifier.fillMaxSize()) {
            if (hole == null) {
                drawRect(scrim)
                return@Canvas
            }
            // Built from the animated edges, so the cutout glides between steps. hole only decides
            // whether to cut at all.
            val spot = Rect(
                holeLeft - pad,
                holeTop - pad,
                holeRight + pad,
                holeBottom + pad,
            )
            val outline =
                Path().apply {
                    // Under EvenOdd the spot lies inside two contours and stays unfilled, leaving
                    // the target undimmed.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    when (step.shape) {
                        SpotlightShape.Circle -> addOval(spot)
                        SpotlightShape.RoundedRect ->
                            addRoundRect(RoundRect(spot, CornerRadius(holeCorner)))
                    }
                }
            drawPath(outline, color = scrim)
            when (step.shape) {
                // The ring's radius is half the longer side, e.g. 60 for a 120×60 spot.
                SpotlightShape.Circle ->
                    drawCircle(
                        color = AppTheme.brand,
                        radius = spot.maxDimension / 2f,
                        center = spot.center,
                        style = Stroke(width = pad / 2f),
                    )
                SpotlightShape.RoundedRect ->
                    drawRoundRect(
                        color = AppTheme.brand,
                        topLeft = spot.topLeft,
                        size = spot.size,
                        cornerRadius = CornerRadius(holeCorner),
                        style = Stroke(width = pad / 2f),
                    )
            }
        }

        // Explanation card — below the spotlight when there's at least as
        // much room there as above, otherwise above it; clamped to the
        // screen height; centered when the step has no target.
        Box(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Column(
                when {
                    hole == null -> Modifier.align(Alignment.Center)
                    else -> {
                        // Worked example on a 2000px screen with pad 24, gap 42 and card 500: for
                        // a hole spanning 300–400, above = 276 and below = 1576. The card goes
                        // below at top = 466. Ties go below.
                        val above = holeTop - pad
                        val below = screenHeight - (holeBottom + pad)
                        val cardHeight = cardHeightPx.value
                        val top = if (below >= above) holeBottom + pad + cardGap
                                  else holeTop - pad - cardGap - cardHeight
                        // coerceAtLeast(0) keeps the range valid when the card is taller than the
                        // screen. Without it the upper bound would fall below 0 and coerceIn would
                        // throw.
                        val clampedTop = top.coerceIn(0f, (screenHeight - cardHeight).coerceAtLeast(0f))
                        Modifier
                            .align(Alignment.TopStart)
                            .offset { IntOffset(0, clampedTop.roundToInt()) }
                    }
                }.fillMaxWidth()
                    .onGloballyPositioned { cardHeightPx.value = it.size.height }
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .padding(24.dp),
            ) {
                Text(
                    text = step.title,
                    color = AppTheme.brand,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = step.body,
                    color = Color(0xFF444444),
                    fontSize = 14.sp,
                )

                // Progress dots only appear for multi-step tours.
                if (steps.size > 1) {
                    Spacer(Modifier.height(20.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        steps.indices.forEach { i ->
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(if (i == index) AppTheme.brand else Color(0xFFD0D0D0)),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Skip is hidden on the last step, where the main button already finishes.
                    if (!isLast) {
                        TextButton(onClick = { finish() }, content = ComposableSingletonsFeatureTourKt.skipLabel)
                    }
                    Spacer(Modifier.weight(1f))
                    // index only advances while not last, so it never passes lastIndex.
                    TextButton(onClick = {
                        if (isLast) finish() else index++
                    }) {
                        Text(
                            text = if (isLast) "Got it" else "Next",
                            color = AppTheme.brand,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/** The spotlight's outline around a step's target. */
enum class SpotlightShape { RoundedRect, Circle }

/** One step of a page's tour; with no [targetKey] the card is centred and nothing is cut out. */
data class TourStep(
    val title: String,
    val body: String,
    val targetKey: String? = null,
    val shape: SpotlightShape = SpotlightShape.RoundedRect,
)

/** Root bounds of the tagged targets; snapshot state, so the overlay recomposes as they lay out. */
class TourTargetRegistry {
    val bounds = mutableStateMapOf<String, Rect>()
}

/** Which pages' tours were seen, kept across starts. */
object TourPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("VisuAllTours", Context.MODE_PRIVATE)

    fun seen(context: Context, pageKey: String): Boolean = prefs(context).getBoolean(pageKey, false)

    fun markSeen(context: Context, pageKey: String) {
        prefs(context).edit().putBoolean(pageKey, true).apply()
    }
}
