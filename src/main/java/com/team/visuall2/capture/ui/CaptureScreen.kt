/*
 * Compose UI for a two-step capture flow: a live camera preview with a crosshair and a shutter
 * button, then a review of the captured bitmap where subjects can be picked or colors probed. Both
 * screens build the same top bar, a back icon plus FilterModePill, which combines ModeToggleRow
 * segments with PresetPickerChip's dropdown. Every selection is hoisted: mode, preset, simulation,
 * crosshair style and probe results come in as parameters, and user actions go back out through
 * callbacks. The only local state is each dropdown's expanded flag and, on the review screen, the
 * probe finger position and the canvas size.
 */
package com.team.visuall2.capture.ui

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.adamglin.phosphoricons.regular.Crosshair
import com.team.visuall2.R
import com.team.visuall2.capture.CenterColor
import com.team.visuall2.capture.state.CaptureFilterMode
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.tourTarget

/**
 * Screen 1: the live camera preview with a crosshair, a center color readout and a circular
 * capture button at the bottom.
 */
@Composable
fun CapturePreview(
    onBack: () -> Unit,
    onPreviewViewReady: (PreviewView) -> Unit,
    centerColor: CenterColor?,
    mode: CaptureFilterMode,
    canFilter: Boolean,
    onSelectMode: (CaptureFilterMode) -> Unit,
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    onAddFilter: () -> Unit,
    simulation: Daltonizer.Deficiency,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit,
    crosshairStyle: CrosshairStyle,
    crosshairContrast: CrosshairContrast,
    onSelectCrosshairStyle: (CrosshairStyle) -> Unit,
    onCapture: () -> Unit,
) {
    // In Global Mode the preview already shows the corrected frame, so the center readout is hidden.
    val showGlobalCorrection = mode == CaptureFilterMode.GLOBAL && canFilter

    // Both the scaffold and the column are black, so the bars that FIT_CENTER leaves around the
    // camera frame blend into the background.
    AppScaffold(containerColor = Color.Black) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // allowSubject is false here, so the live preview offers only the Off and On segments;
            // the preset chip sits inline beside them.
            CaptureTopBar(onBack = onBack) {
                FilterModePill(
                    mode = mode,
                    canFilter = canFilter,
                    onSelectMode = onSelectMode,
                    presets = presets,
                    activeId = activeId,
                    onSelectPreset = onSelectPreset,
                    onAddFilter = onAddFilter,
                    allowSubject = false,
                    showPresetPicker = true,
                    inlinePicker = true,
                    simulation = simulation,
                    onSelectSimulation = onSelectSimulation,
                )
            }

            // weight(1f) gives this box all the height left under the top bar. Its children are
            // drawn in declaration order, so each later one (crosshair, style menu, tour anchor,
            // readout, shutter) is layered above the preview.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The factory runs when the view is created rather than on every recomposition, so
                // the caller receives the PreviewView once per created view.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // COMPATIBLE makes CameraX render through a TextureView, which
                            // composes normally under the Compose overlays drawn on top of it.
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // FIT_CENTER shows the whole frame without cropping and centers it, so
                            // the center of this box is also the center of the camera frame.
                            scaleType = PreviewView.ScaleType.FIT_CENTER
                            // Handed over only after both modes are set, so the caller binds the
                            // camera to an already configured view.
                            onPreviewViewReady(this)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Fills the same box as the preview, so its center lines up with the preview's
                // center.
                Crosshair(crosshairStyle, crosshairContrast, modifier = Modifier.fillMaxSize())
                // Crosshair style picker, top-right.
                CrosshairStyleMenu(
                    selected = crosshairStyle,
                    onSelect = onSelectCrosshairStyle,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp),
                )
                // Feature-tour anchor over the center of the preview; a transparent box with no
                // visual effect.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(150.dp)
                        .tourTarget(PageTours.TARGET_CAMERA_CROSSHAIR),
                )
                // Live center readout, bottom-center; hidden while the Global correction is shown.
                if (centerColor != null && !showGlobalCorrection) {
                    // The bottom padding of 116dp is the shutter's 28dp padding plus its 72dp size
                    // plus a 16dp gap (28 + 72 + 16), which keeps the readout just above the
                    // shutter.
                    ColorReadout(
                        color = centerColor,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 16.dp, end = 16.dp, bottom = 116.dp),
                    )
                }
                // Capture button, bottom-center.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 28.dp)
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(4.dp, AppTheme.brand, CircleShape)
                        .clickable(onClick = onCapture),
                )
            }
        }
    }
}

/** Crosshair style button; tapping it opens a picker listing every [CrosshairStyle]. */
@Composable
private fun CrosshairStyleMenu(
    selected: CrosshairStyle,
    onSelect: (CrosshairStyle) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this menu and not hoisted; it is cleared both on dismiss and after a choice.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The modifier order matters: clip and background come before padding, so the dark circle
        // and the tap target cover 36dp (20dp icon plus 8dp on each side), not just the 20dp
        // glyph.
        Icon(
            imageVector = PhosphorIcons.Regular.Crosshair,
            contentDescription = "Crosshair style",
            tint = Color.White,
            modifier = Modifier
                .clip(CircleShape)
                .background(Color(0x66101010))
                .clickable { expanded = true }
                .padding(8.dp)
                .size(20.dp),
        )
        // With no offset given, the menu is positioned relative to the enclosing Box, which is
        // anchored at the icon.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Options follow the enum's declaration order. The current style gets a check mark and
            // semibold text, and picking any option, including the current one, closes the menu
            // and calls onSelect.
            CrosshairStyle.entries.forEach { option ->
                val isSelected = option == selected
                DropdownMenuItem(
                    text = {
                        val label = option.label
                        Text(
                            text = if (isSelected) "✓ $label" else label,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            fontSize = 14.sp,
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

/**
 * Dark rounded pill with a swatch of the sampled color, its name and hex on one line, and a second
 * line for the perceived name when there is one.
 */
@Composable
private fun ColorReadout(
    color: CenterColor,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xCC101010))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 1dp white border keeps very dark swatches visible against the nearly black pill.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(color.argb))
                .border(1.dp, Color.White, RoundedCornerShape(6.dp)),
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            // Name and hex are joined with a spaced middle dot into a single bold line.
            Text(
                text = "${color.name}  ·  ${color.hex}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shown only when a perceived name is available.
            color.perceivedName?.let { perceived ->
                Text(
                    text = "You see: $perceived",
                    color = Color(0xFFB8B8B8),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Screen 2: the captured still with its detected subjects. Taps pick a subject while picking is
 * enabled; with no filter and no simulation active, dragging probes the color under the finger.
 */
@Composable
fun CaptureReview(
    rendered: Bitmap,
    subjects: List<CapturedSubject>,
    selectedId: Int?,
    pickEnabled: Boolean,
    mode: CaptureFilterMode,
    canFilter: Boolean,
    onSelectMode: (CaptureFilterMode) -> Unit,
    statusText: String,
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    onAddFilter: () -> Unit,
    simulation: Daltonizer.Deficiency,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit,
    probeColor: CenterColor?,
    onProbe: (Int, Int) -> Unit,
    onProbeEnd: () -> Unit,
    onBack: () -> Unit,
    onDeselect: () -> Unit,
    onPick: (Int, Int) -> Unit,
) {
    // Same scaffold and black column as the preview screen, so switching between the two screens
    // keeps the layout stable.
    AppScaffold(containerColor = Color.Black) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            CaptureTopBar(onBack = onBack) {
                // Unlike the preview, allowSubject is true, so the toggle shows three segments:
                // Off, On and Subject.
                FilterModePill(
                    mode = mode,
                    canFilter = canFilter,
                    onSelectMode = onSelectMode,
                    presets = presets,
                    activeId = activeId,
                    onSelectPreset = onSelectPreset,
                    onAddFilter = onAddFilter,
                    allowSubject = true,
                    showPresetPicker = true,
                    inlinePicker = true,
                    simulation = simulation,
                    onSelectSimulation = onSelectSimulation,
                )
            }

            // Holds the canvas with the overlays drawn over it: the empty-subjects hint, the probe
            // crosshair and the loupe.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Finger position of an ongoing probe drag; null when no probe is held.
                var touchPoint by remember { mutableStateOf<Offset?>(null) }
                // Updated from the canvas's onSizeChanged and passed to the loupe as the available
                // width. It stays IntSize.Zero until the first layout.
                var canvasSize by remember { mutableStateOf(IntSize.Zero) }
                // Probing only reads the plain, unfiltered still.
                val probeEnabled = mode == CaptureFilterMode.OFF && simulation == Daltonizer.Deficiency.NONE
                // Arguments are passed by position. When pickEnabled is false a no-op lambda
                // replaces onPick, so taps reach the canvas but do nothing. The probe callback
                // gets two Int coordinates, forwarded to onProbe, and two on-screen offsets, used
                // to place the overlays.
                SubjectPickCanvas(
                    rendered.width,
                    rendered.height,
                    rendered,
                    subjects,
                    selectedId,
                    if (pickEnabled) onPick else ({ _, _ -> }),
                    Modifier.onSizeChanged { canvasSize = it },
                    probeEnabled,
                    { x, y, offsetX, offsetY ->
                        touchPoint = Offset(offsetX, offsetY)
                        // touchPoint is set before the caller is asked for a color, so the
                        // crosshair follows the finger at once while the loupe waits for
                        // probeColor.
                        onProbe(x, y)
                    },
                    {
                        // Clearing touchPoint removes both the crosshair and the loupe; onProbeEnd
                        // lets the caller drop its probe state.
                        touchPoint = null
                        onProbeEnd()
                    },
                )

                // Hint shown when subject picking found nothing.
                if (pickEnabled && subjects.isEmpty()) {
                    // Shown only while picking is enabled and the subject list is empty, centered
                    // at the top of the canvas.
                    Text(
                        text = "No subjects found — go back to retake",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xCC101010))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }

                // Probe crosshair at the finger and, once a color has been read, the loupe.
                touchPoint?.let { offset ->
                    ColorProbeCrosshair(offset, probeColor?.let { Color(it.argb) })
                    // The crosshair shows as soon as a finger is down, taking the probe color when
                    // one exists; the loupe waits until a color has been read.
                    if (probeColor != null) {
                        ColorProbeLoupe(probeColor, offset, canvasSize.width)
                    }
                }
            }

            // Status bar: hint on the left, the Deselect action on the right while a subject is
            // selected.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF101010))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the status text take all remaining width, which pushes Deselect
                // to the right edge.
                Text(
                    text = statusText,
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Deselect appears only while a subject is selected; tapping it calls onDeselect.
                if (selectedId != null) {
                    Text(
                        text = "Deselect",
                        color = AppTheme.brand,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(onClick = onDeselect)
                            .padding(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Top bar shared by both screens: a back icon at the start and the trailing content pushed to the
 * end. verticalAlignment is Top so a taller trailing block keeps the icon at the top.
 */
@Composable
private fun CaptureTopBar(
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The end padding is applied after clickable, so the 12dp gap beside the icon is part of
        // its tap area.
        Icon(
            imageVector = PhosphorIcons.Regular.CaretLeft,
            contentDescription = stringResource(R.string.cd_back),
            tint = Color.White,
            modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp).size(24.dp),
        )
        // This empty weighted box takes up the free space, keeping the trailing content flush
        // right.
        Box(Modifier.weight(1f))
        trailing()
    }
}

/**
 * Off/On (and optionally Subject) mode toggle, followed by the preset picker chip when
 * requested. Laid out in a row when [inlinePicker] is set, otherwise stacked and end-aligned.
 * Used by both the live camera preview and the captured-still review.
 */
@Composable
private fun FilterModePill(
    mode: CaptureFilterMode,
    canFilter: Boolean,
    onSelectMode: (CaptureFilterMode) -> Unit,
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    onAddFilter: () -> Unit,
    allowSubject: Boolean,
    showPresetPicker: Boolean,
    inlinePicker: Boolean = false,
    simulation: Daltonizer.Deficiency = Daltonizer.Deficiency.NONE,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit = {},
) {
    // Looks up the active preset. A null activeId or an id with no match falls back to
    // Deficiency.NONE for the Off color. The color depends only on the preset's deficiency, not on
    // the current simulation.
    val active = presets.firstOrNull { it.id == activeId }
    val offColor = FilterApply.offIndicatorColor(active?.deficiency ?: Daltonizer.Deficiency.NONE)

    // Both branches render the same toggle and chip; only the layout differs, a horizontal row
    // with an 8dp gap or an end-aligned column with a 6dp gap.
    if (inlinePicker) {
        Row(
            modifier = Modifier.tourTarget(PageTours.TARGET_CAMERA_FILTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tour target is attached to the whole row, so the tour highlights the toggle and
            // the chip together.
            ModeToggleRow(mode, canFilter, allowSubject, offColor, onSelectMode)
            if (showPresetPicker) {
                Spacer(Modifier.width(8.dp))
                PresetPickerChip(presets, activeId, onSelectPreset, onAddFilter, simulation, onSelectSimulation)
            }
        }
    } else {
        Column(horizontalAlignment = Alignment.End) {
            ModeToggleRow(mode, canFilter, allowSubject, offColor, onSelectMode)
            if (showPresetPicker) {
                Spacer(Modifier.height(6.dp))
                PresetPickerChip(presets, activeId, onSelectPreset, onAddFilter, simulation, onSelectSimulation)
            }
        }
    }
}

@Composable
private fun ModeToggleRow(
    mode: CaptureFilterMode,
    canFilter: Boolean,
    allowSubject: Boolean,
    offColor: Color,
    onSelectMode: (CaptureFilterMode) -> Unit,
) {
    // RoundedCornerShape(50) means 50 percent corners, which turns the track into a pill; the 2dp
    // padding leaves a thin rim around the selected segment.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1E1E1E))
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Off is always enabled and uses the deficiency-dependent color when selected. On and
        // Subject below are enabled only when canFilter is true and use the brand color.
        ModeSegment(
            label = "Off",
            selected = mode == CaptureFilterMode.OFF,
            enabled = true,
            selectedColor = offColor,
            onClick = { onSelectMode(CaptureFilterMode.OFF) },
        )
        ModeSegment(
            label = "On",
            selected = mode == CaptureFilterMode.GLOBAL,
            enabled = canFilter,
            selectedColor = AppTheme.brand,
            onClick = { onSelectMode(CaptureFilterMode.GLOBAL) },
        )
        // Subject is offered only where the caller allows it, which is the captured-still review.
        if (allowSubject) {
            ModeSegment(
                label = "Subject",
                selected = mode == CaptureFilterMode.SUBJECT,
                enabled = canFilter,
                selectedColor = AppTheme.brand,
                onClick = { onSelectMode(CaptureFilterMode.SUBJECT) },
            )
        }
    }
}

/**
 * Chip naming the active preset; its menu lists the presets, an "add filter" entry and the
 * deficiency simulations.
 */
@Composable
private fun PresetPickerChip(
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    onAddFilter: () -> Unit,
    simulation: Daltonizer.Deficiency = Daltonizer.Deficiency.NONE,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit = {},
) {
    // Expanded state is owned by this chip and reset by every menu action and by dismiss.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // While simulating, the chip names the simulated deficiency on a filled pill instead of
        // the active preset's name on an outlined one.
        val simulating = simulation != Daltonizer.Deficiency.NONE
        // A simulation takes priority in the label. Without one the chip shows the active preset's
        // name, or "Select" when activeId is null or matches no preset.
        val label = if (simulating) {
            "Simulate ${FilterApply.simulationLabel(simulation)}"
        } else {
            presets.firstOrNull { it.id == activeId }?.name ?: "Select"
        }
        // Fixed amber fill that marks the chip while a simulation is active.
        val simulatingColor = Color(0xFFF9A825)
        // let chooses between the filled and outlined shapes before the shared clickable and
        // padding, so both looks keep the same tap area and insets.
        Row(
            modifier = Modifier
                .let {
                    if (simulating) {
                        it.clip(RoundedCornerShape(50)).background(simulatingColor)
                    } else {
                        it.clip(RoundedCornerShape(50))
                            .border(1.dp, AppTheme.brand, RoundedCornerShape(50))
                    }
                }
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // White text on the amber fill, brand-colored text on the outlined chip; the caret
            // uses the same color.
            val textColor = if (simulating) Color.White else AppTheme.brand
            Text(
                text = label,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(4.dp))
            Text(text = "▾", color = textColor, fontSize = 12.sp)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each preset shows its name, with a check when active, and its correctionLabel
            // underneath. Choosing the already active preset only closes the menu and does not
            // call onSelectPreset.
            presets.forEach { preset ->
                val isActive = preset.id == activeId
                DropdownMenuItem(
                    text = {
                        Column {
                            val name = preset.name
                            Text(
                                text = if (isActive) "✓ $name" else name,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                fontSize = 14.sp,
                            )
                            // Secondary gray line under each preset name.
                            Text(
                                text = preset.correctionLabel,
                                color = Color(0xFF888888),
                                fontSize = 11.sp,
                            )
                        }
                    },
                    onClick = {
                        expanded = false
                        if (preset.id != activeId) onSelectPreset(preset.id)
                    },
                )
            }
            // Dividers split the menu into three groups: presets, the add-filter action and the
            // simulations.
            HorizontalDivider()
            // Closes the menu before calling onAddFilter.
            DropdownMenuItem(
                text = {
                    Text("+ Add filter\u2026", color = AppTheme.brand, fontWeight = FontWeight.Medium)
                },
                onClick = {
                    expanded = false
                    onAddFilter()
                },
            )
            HorizontalDivider()
            // Only these three deficiencies are listed. Tapping the current one still calls
            // onSelectSimulation with the same value, and the check mark follows the simulation
            // parameter.
            listOf(
                Daltonizer.Deficiency.PROTAN,
                Daltonizer.Deficiency.DEUTAN,
                Daltonizer.Deficiency.TRITAN,
            ).forEach { d ->
                val isCurrent = simulation == d
                DropdownMenuItem(
                    text = {
                        Text(
                            text = if (isCurrent) "✓ Simulate ${FilterApply.simulationLabel(d)}" else "Simulate ${FilterApply.simulationLabel(d)}",
                            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                            fontSize = 14.sp,
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelectSimulation(d)
                    },
                )
            }
        }
    }
}

/**
 * One segment of the mode toggle. The text color checks selected before enabled, so a selected
 * segment stays white on its fill even when disabled; for example On selected while canFilter is
 * false still shows as selected but ignores taps.
 */
@Composable
private fun ModeSegment(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    selectedColor: Color,
    onClick: () -> Unit,
) {
    // The clickable is applied after the background and before the padding, so the whole padded
    // pill responds to taps, and enabled = false turns taps off without changing the layout.
    Text(
        text = label,
        color = when {
            selected -> Color.White
            enabled -> Color(0xFFCCCCCC)
            else -> Color(0xFF666666)
        },
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}
