/*
 * Turns a saved FilterProfile or a chosen simulation into drawing state on an Android View, and
 * draws the Compose bar where the user picks presets, simulations and the filter scope. Correction
 * and simulation both become a ColorMatrixColorFilter on a Paint given to a hardware layer, while
 * a vibrance profile on API 33 and up uses a RenderEffect instead. Each path first replaces or
 * clears what the other may have left on the view. The bar keeps no filter state beyond whether
 * its menu is open: it renders from the profile, presets, active id and simulation passed in, and
 * reports every choice through callbacks. FilterOnOffToggle and FilterOnOffSegment build the
 * segmented Off / Whole screen / Subject only control under it.
 */
package com.team.visuall2.filter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Build
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.util.AppTheme

object FilterApply {

    /**
     * Simulation modes offered in the bar's menu, in menu order. NONE is absent: the toggle's
     * handlers send NONE to end a simulation.
     */
    val SIMULATABLE: List<Daltonizer.Deficiency> = listOf(
        Daltonizer.Deficiency.PROTAN,
        Daltonizer.Deficiency.DEUTAN,
        Daltonizer.Deficiency.TRITAN,
    )

    /**
     * Returns null when there is nothing to correct: a null or disabled profile, NONE, or a
     * severity fraction of zero or below. Only a profile that passes all four checks gets a
     * correction matrix built. apply treats null as "no filter" and drops the layer paint.
     */
    fun paintFor(profile: FilterProfile?): Paint? {
        if (profile == null) return null
        if (!profile.enabled) return null
        if (profile.deficiency == Daltonizer.Deficiency.NONE) return null
        if (profile.severityFraction <= 0f) return null
        val cm: ColorMatrix = Daltonizer.buildCorrectionMatrix(
            profile.deficiency,
            profile.severityFraction,
        )
        return Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
    }

    /**
     * Applies a profile to a view's rendering. For example, an enabled PROTAN profile with no
     * vibrance on API 30 skips the first branch and both SDK-gated calls, and ends with a hardware
     * layer carrying the correction paint. hardwareLayerWhenOff keeps a hardware layer with no
     * paint when there is nothing to draw, instead of dropping to LAYER_TYPE_NONE.
     */
    fun apply(view: View?, profile: FilterProfile?, hardwareLayerWhenOff: Boolean = false) {
        if (view == null) return

        // Vibrance needs a RenderEffect, which is only used from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            profile != null && profile.enabled && FilterRenderEffect.hasVibrance(profile)
        ) {
            // The render effect carries the whole filter here. The layer type is then set with a
            // null paint, which replaces any correction paint an earlier call left, so the two
            // don't stack.
            view.setRenderEffect(FilterRenderEffect.build(profile))
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            return
        }

        // View.setRenderEffect exists only from API 31. This clears any effect a previous vibrance
        // call set before the paint path takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null)
        }
        val paint = paintFor(profile)
        if (paint == null) {
            val type = if (hardwareLayerWhenOff) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
            view.setLayerType(type, null)
            return
        }
        // The layer paint's color filter is applied when the layer is drawn, so the view and all
        // of its children are recolored together.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }

    /**
     * Previews how the view looks with the given deficiency, regardless of any saved profile or
     * its enabled flag; severity defaults to full strength. Clearing the render effect first keeps
     * a vibrance effect from apply out of the preview. NONE removes the layer outright and has no
     * hardwareLayerWhenOff option.
     */
    fun applySimulation(
        view: View?,
        deficiency: Daltonizer.Deficiency,
        severity: Float = 1f,
    ) {
        if (view == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(null)
        }
        if (deficiency == Daltonizer.Deficiency.NONE) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            return
        }
        val cm = Daltonizer.buildSimulationMatrix(deficiency, severity)
        view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply {
            colorFilter = ColorMatrixColorFilter(cm)
        })
    }

    /**
     * Chip text used when no simulation runs and no preset matches the active id. For example,
     * DEUTAN with severityPct 60 reads "Deutan correction · 60%". This when and the three below
     * have no else branch, so each must handle every Deficiency value for the code to compile.
     */
    fun summary(profile: FilterProfile): String = when (profile.deficiency) {
        Daltonizer.Deficiency.NONE -> "No filter set — configure one on the Filter page"
        Daltonizer.Deficiency.PROTAN -> "Protan correction · ${profile.severityPct}%"
        Daltonizer.Deficiency.DEUTAN -> "Deutan correction · ${profile.severityPct}%"
        Daltonizer.Deficiency.TRITAN -> "Tritan correction · ${profile.severityPct}%"
    }

    fun deficiencyLabel(d: Daltonizer.Deficiency): String = when (d) {
        Daltonizer.Deficiency.NONE -> "None"
        Daltonizer.Deficiency.PROTAN -> "Protan"
        Daltonizer.Deficiency.DEUTAN -> "Deutan"
        Daltonizer.Deficiency.TRITAN -> "Tritan"
    }

    /**
     * Used both for the chip label while simulating and for each simulation item in the menu.
     */
    fun simulationLabel(d: Daltonizer.Deficiency): String = when (d) {
        Daltonizer.Deficiency.NONE -> "None"
        Daltonizer.Deficiency.PROTAN -> "Protan (Red-Blind)"
        Daltonizer.Deficiency.DEUTAN -> "Deutan (Green-Blind)"
        Daltonizer.Deficiency.TRITAN -> "Tritan (Blue-Blind)"
    }

    /**
     * Fill for the Off segment when it is selected, chosen by the saved profile's deficiency; NONE
     * and TRITAN share one value.
     */
    fun offIndicatorColor(d: Daltonizer.Deficiency): Color = when (d) {
        Daltonizer.Deficiency.NONE -> Color(0xFFD32F2F)
        Daltonizer.Deficiency.PROTAN -> Color(0xFFFF6D00)
        Daltonizer.Deficiency.DEUTAN -> Color(0xFFFF5722)
        Daltonizer.Deficiency.TRITAN -> Color(0xFFD32F2F)
    }
}

/**
 * Color filter bar: a chip with the current filter summary that opens a menu of presets, a
 * "custom" entry and the simulation modes, plus an Off / Whole screen / (Subject only) toggle.
 * Shows a loading row while [loading] and a retry row when [error] is set.
 */
@Composable
fun FilterToggleBar(
    profile: FilterProfile,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onEditFilter: () -> Unit,
    onDark: Boolean,
    presets: List<FilterPreset> = emptyList(),
    activeId: String? = null,
    onSelectPreset: (String) -> Unit = {},
    loading: Boolean = false,
    error: Boolean = false,
    onRetry: () -> Unit = {},
    showToggle: Boolean = true,
    allowSubject: Boolean = false,
    subjectActive: Boolean = false,
    onToggleSubject: (Boolean) -> Unit = {},
    simulation: Daltonizer.Deficiency = Daltonizer.Deficiency.NONE,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit = {},
    inline: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val bg = if (onDark) Color(0xFF101010) else Color(0xFFF5F5F5)
    val fg = if (onDark) Color.White else Color(0xFF1A1A1A)
    // Whether the saved profile has a deficiency gates Whole screen and Subject only.
    // "simulating" below is the preview picked from the menu; the two are independent.
    val hasDeficiency = profile.deficiency != Daltonizer.Deficiency.NONE
    val simulating = simulation != Daltonizer.Deficiency.NONE

    // Loading wins over error: with both set, only the spinner row shows. Neither this row nor the
    // error row builds the menu or the toggle.
    if (loading) {
        Row(
            modifier
                .fillMaxWidth()
                .background(bg)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Color filter", color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AppTheme.brand,
                strokeWidth = 2.dp,
            )
        }
        return
    }

    if (error) {
        val sub = if (onDark) Color(0xFFAAAAAA) else Color(0xFF666666)
        Row(
            modifier
                .fillMaxWidth()
                .background(bg)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("Color filter", color = fg, fontSize = 14.sp)
                Text("Couldn't load your filter.", color = sub, fontSize = 12.sp)
            }
            // Retry only calls onRetry. The bar can't clear error itself, since it is a parameter.
            Text(
                "Retry",
                color = AppTheme.brand,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = onRetry)
                    .padding(8.dp),
            )
        }
        return
    }

    // Open state of the dropdown, kept across recompositions by remember. Every menu item's
    // onClick closes it before calling back.
    var menuOpen by remember { mutableStateOf(false) }

    // Hug-content filter chip (summary + ▾) shared by the stacked and inline layouts.
    val chip: @Composable () -> Unit = {
        Box {
            // Looks the active preset up by id only, without the first-preset fallback that
            // FilterCollection.activePreset applies, so an unmatched activeId falls through to the
            // profile summary.
            val active = presets.firstOrNull { it.id == activeId }
            // A running simulation outranks everything: with simulation = TRITAN the chip reads
            // "Simulate Tritan (Blue-Blind)" even when a preset is active. Otherwise it shows the
            // active preset's name and correctionLabel, else the profile summary.
            val label = when {
                simulating -> "Simulate ${FilterApply.simulationLabel(simulation)}"
                active != null -> "${active.name} · ${active.correctionLabel}"
                else -> FilterApply.summary(profile)
            }
            // While simulating, the chip switches from a brand outline with brand text to a filled
            // background with white text; both variants open the menu on tap.
            val chipModifier = if (simulating) {
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF9A825))
                    .clickable { menuOpen = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            } else {
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, AppTheme.brand, RoundedCornerShape(8.dp))
                    .clickable { menuOpen = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            }
            Row(chipModifier, verticalAlignment = Alignment.CenterVertically) {
                val labelColor = if (simulating) Color.White else AppTheme.brand
                Text(label, color = labelColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(6.dp))
                Text("▾", color = labelColor, fontSize = 12.sp)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Presets are listed in the order given, and the one whose id matches activeId
                // gets a check mark and a heavier weight.
                presets.forEach { p ->
                    val isActive = p.id == activeId
                    // Picking the already active preset only closes the menu; onSelectPreset fires
                    // only for a different id.
                    DropdownMenuItem(
                        text = {
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(
                                    text = if (isActive) "✓ ${p.name}" else p.name,
                                    fontSize = 14.sp,
                                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                )
                                Text(
                                    p.correctionLabel,
                                    color = Color(0xFF888888),
                                    fontSize = 11.sp,
                                )
                            }
                        },
                        onClick = {
                            menuOpen = false
                            if (p.id != activeId) onSelectPreset(p.id)
                        },
                    )
                }
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text("Custom…") },
                    onClick = { menuOpen = false; onEditFilter() },
                )
                HorizontalDivider()
                // A simulation item passes its deficiency even when it is the one already checked.
                // The menu never sends NONE; only the toggle does.
                FilterApply.SIMULATABLE.forEach { d ->
                    val on = simulation == d
                    DropdownMenuItem(
                        text = {
                            Text(
                                (if (on) "✓ Simulate " else "Simulate ") +
                                    FilterApply.simulationLabel(d),
                                fontSize = 14.sp,
                                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = { menuOpen = false; onSelectSimulation(d) },
                    )
                }
            }
        }
    }

    // Off / Whole screen / (+ Subject only). While simulating, Whole screen is never shown as selected.
    val toggle: @Composable () -> Unit = {
        FilterOnOffToggle(
            globalSelected = !simulating && enabled && hasDeficiency && !subjectActive,
            subjectSelected = subjectActive,
            canEnable = hasDeficiency,
            allowSubject = allowSubject,
            offColor = FilterApply.offIndicatorColor(profile.deficiency),
            onDark = onDark,
            onOff = {
                onSelectSimulation(Daltonizer.Deficiency.NONE)
                onToggleSubject(false)
                if (hasDeficiency) onToggle(false)
            },
            onGlobal = {
                onSelectSimulation(Daltonizer.Deficiency.NONE)
                onToggleSubject(false)
                if (hasDeficiency) onToggle(true)
            },
            onSubject = {
                onSelectSimulation(Daltonizer.Deficiency.NONE)
                if (hasDeficiency) onToggleSubject(true)
            },
        )
    }

    // Inline puts the toggle first, with the chip after it on the same row. The stacked layout
    // right-aligns the chip above the toggle. showToggle hides the toggle in both.
    if (inline) {
        Row(
            modifier
                .fillMaxWidth()
                .background(bg)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showToggle) {
                // Every toggle handler first sends NONE to end any simulation. Off and Whole
                // screen also clear Subject only, and call onToggle only when the saved profile
                // has a deficiency. Subject only never calls onToggle, so enabled is left as it
                // was. Whole screen shows as selected only when not simulating, enabled, with a
                // deficiency and with Subject only off.
                toggle()
                Spacer(Modifier.width(8.dp))
            }
            chip()
        }
    } else {
        Column(
            modifier
                .fillMaxWidth()
                .background(bg)
                .padding(16.dp),
            horizontalAlignment = Alignment.End,
        ) {
            chip()
            if (showToggle) {
                Spacer(Modifier.height(6.dp))
                toggle()
            }
        }
    }
}

/**
 * Off / Whole screen / (+ Subject only) segmented slider. The OFF segment is selected (in
 * [offColor]) when neither Whole screen nor Subject only is selected; the other segments are
 * brand-filled when selected and dimmed when [canEnable] is false.
 */
@Composable
private fun FilterOnOffToggle(
    globalSelected: Boolean,
    subjectSelected: Boolean,
    canEnable: Boolean,
    allowSubject: Boolean,
    offColor: Color,
    onDark: Boolean,
    onOff: () -> Unit,
    onGlobal: () -> Unit,
    onSubject: () -> Unit,
) {
    // The track colour depends only on onDark. The pill clip and the 2.dp padding let each
    // selected segment's own pill sit inside the track.
    val track = if (onDark) Color(0xFF1E1E1E) else Color(0xFFE0E0E0)
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(track)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Off is always clickable. It is selected whenever neither other segment is; from
        // FilterToggleBar at most one segment is selected, because globalSelected already requires
        // subjectActive to be false.
        FilterOnOffSegment("Off", !globalSelected && !subjectSelected, true, offColor, onDark, onOff)
        // Whole screen and Subject only both take canEnable, so with no deficiency they are drawn
        // dimmed and ignore clicks.
        FilterOnOffSegment("Whole screen", globalSelected, canEnable, AppTheme.brand, onDark, onGlobal)
        // allowSubject only hides the segment. subjectSelected can still be true while it is
        // hidden, which also leaves Off unselected.
        if (allowSubject) {
            FilterOnOffSegment(
                "Subject only", subjectSelected, canEnable, AppTheme.brand, onDark, onSubject,
            )
        }
    }
}

/**
 * One pill of the slider. clickable(enabled = false) leaves a disabled segment visible but inert.
 */
@Composable
private fun FilterOnOffSegment(
    label: String,
    selected: Boolean,
    segmentEnabled: Boolean,
    selectedColor: Color,
    onDark: Boolean,
    onClick: () -> Unit,
) {
    val onText = if (onDark) Color(0xFFCCCCCC) else Color(0xFF555555)
    val offText = if (onDark) Color(0xFF666666) else Color(0xFFAAAAAA)
    // Selected is checked before disabled, so a selected segment reads white on its fill even when
    // it can't be clicked.
    val color = when {
        selected -> Color.White
        !segmentEnabled -> offText
        else -> onText
    }
    Text(
        text = label,
        color = color,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable(enabled = segmentEnabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}
