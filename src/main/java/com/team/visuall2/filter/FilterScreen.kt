/*
 * Shows the saved filter presets and switches to a full-screen editor when `editingId` matches one
 * of them. A fetch fills `initial`, and a keyed effect copies it into the local `presets` list and
 * `activeId`. Creating, editing and deleting then change that list in place from repository
 * callbacks. The fetch runs again on every resume, and its result replaces those local changes. A
 * baseline preset derived from the stored eye test is offered until a matching preset exists. All
 * state lives in remembered holders that are passed to the handler objects and helper functions,
 * which mutate them.
 */
package com.team.visuall2.filter

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowLeft
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.api.UserDataRepository
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.eyetest.EyeTestActivity
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import com.team.visuall2.util.tourTarget
import kotlin.math.roundToInt

/**
 * The brand colour is shared within the module; the AI studio screen also uses it.
 */
internal val Brand = AppTheme.brand

/**
 * The saved filters: the presets as spectrum strips (the active one marked), New blank, Build with
 * AI, the eye test's baseline, and the editor of one preset. Reloads whenever the screen shows.
 */
@Composable
fun FilterScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This is cleared at the start of each load, so pressing retry hides the error until the next
    // result arrives.
    val loadFailed = remember { mutableStateOf(false) }
    // This holds the last fetched collection. The screen works on the `presets` copy, so this
    // object only changes when a fetch delivers a new one.
    val initial = remember { mutableStateOf(FilterCollection()) }
    val eyeTest = remember { mutableStateOf<EyeTestPhase.Results?>(null) }
    val presets = remember { mutableStateListOf<FilterPreset>() }
    // An empty string means no preset is active.
    val activeId = remember { mutableStateOf("") }
    // An empty string means the list is shown and not the editor.
    val editingId = remember { mutableStateOf("") }
    // This is set before each create, update or delete, and it disables the matching buttons so a
    // write cannot be started twice.
    val busy = remember { mutableStateOf(false) }
    // These handlers are remembered without keys. They keep the same state holders and context for
    // the whole life of the composition.
    val reload = remember { ScreenLoader(context, loadFailed, initial, eyeTest) }
    val onSelect = remember { PresetSelectHandler(activeId, context) }
    val onCreated = remember { NewPresetCallback(presets, busy, activeId, context) }

    // Back on this screen after the AI studio or another page: the collection may have changed.
    LifecycleResumeEffect(Unit) {
        // The returned `onPauseOrDispose` is required by the effect's API; nothing needs undoing
        // on pause.
        reload()
        onPauseOrDispose {}
    }
    // This is keyed on the collection object, so each new fetch result overwrites the local list
    // and active id, including presets created locally since the last fetch. A null active id
    // becomes the empty string.
    LaunchedEffect(initial.value) {
        presets.clear()
        presets.addAll(initial.value.presets)
        activeId.value = initial.value.activeId ?: ""
    }

    // The preset is looked up by id on every composition. If it leaves the list (deleted or absent
    // from a reload), `editing` becomes null and the editor closes without `editingId` being
    // cleared.
    val editing = presets.firstOrNull { it.id == editingId.value }
    // While the editor is open, system back only closes it. Otherwise back falls through to the
    // default handling.
    BackHandler(enabled = editing != null) { editingId.value = "" }
    if (editing != null) {
        TourScaffold(PageTours.KEY_FILTER_EDITOR, PageTours.FILTER_EDITOR) {
            FilterEditor(
                preset = editing,
                busy = busy.value,
                onSave = remember { SaveEditedHandler(context, busy, presets, editingId) },
                onDelete = { deletePreset(context, busy, presets, activeId, editingId) },
                onClose = { editingId.value = "" },
            )
        }
        // The editor replaces the whole list screen, so nothing below is composed while editing.
        return
    }

    // The eye test's own filter (a CURATED correction, or no correction for normal vision),
    // offered until a preset like it is saved.
    val baseline = eyeTest.value?.let { results ->
        val now = System.currentTimeMillis()
        // A derived correction takes precedence. The normal-vision default is used only when no
        // correction was derived and the results count as normal; otherwise `profile` is null and
        // no baseline is offered.
        val profile = FilterDerivation.from(results, now)
            ?: FilterProfile.normalDefault(now).takeIf { FilterDerivation.isNormalResult(results) }
        profile?.let {
            val name = if (it.deficiency == Daltonizer.Deficiency.NONE) "Normal vision"
            else "${FilterApply.deficiencyLabel(it.deficiency)} baseline"
            // The empty id keeps this preset unstored, so adding it goes through `create`.
            FilterPreset.fromProfile(it, name, id = "")
        }
    }?.takeIf { b ->
        presets.none { it.source == b.source && it.deficiency == b.deficiency && it.severityPct == b.severityPct }
    }

    AppScaffold {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Header("Filters", onBack)
            // The full error view appears only when nothing has loaded at all. `return@Column`
            // skips the rest of the column. If presets already exist, the smaller refresh warning
            // below is used instead.
            if (loadFailed.value && presets.isEmpty()) {
                Text("Couldn't load your filters.", color = AppTheme.textSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = reload,
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                    content = ComposableSingletonsFilterScreen.retryButtonContent,
                )
                return@Column
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // `busy` is set here, and `onCreated` receives the same holder along with
                // `presets` and `activeId`.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        val blank = FilterPreset.fromProfile(FilterProfile.manualDefault(System.currentTimeMillis()), "New filter", id = "")
                        FilterPresetRepository.create(context, blank, onCreated)
                    },
                    enabled = !busy.value,
                    content = ComposableSingletonsFilterScreen.newBlankButtonContent,
                )
                // The studio is a separate activity. When this screen resumes, the reload picks up
                // anything saved there.
                Button(
                    onClick = { context.startActivity(Intent(context, AiFilterStudioActivity::class.java)) },
                    modifier = Modifier.tourTarget(PageTours.TARGET_FILTER_AI),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                    content = ComposableSingletonsFilterScreen.buildWithAiButtonContent,
                )
            }
            if (loadFailed.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Couldn't refresh your filters.", color = AppTheme.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = reload, content = ComposableSingletonsFilterScreen.retryTextButtonContent)
                }
            }
            // Tapping the row and tapping "Add" both store the baseline through the same create
            // path as "New blank". Once stored it matches itself, so the filter above hides it.
            if (baseline != null) {
                SectionTitle("From your eye test")
                val add = {
                    busy.value = true
                    FilterPresetRepository.create(context, baseline, onCreated)
                }
                PresetRow(baseline, active = false, action = "Add", onClick = add, onAction = add)
            }
            SectionTitle("Your filters")
            Column(Modifier.tourTarget(PageTours.TARGET_FILTER_PRESETS), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (presets.isEmpty()) Text("No saved filters yet.", color = AppTheme.textSecondary, fontSize = 14.sp)
                presets.forEach { p ->
                    PresetRow(p, active = p.id == activeId.value, action = "Edit", onClick = { onSelect(p.id) }) {
                        editingId.value = p.id
                    }
                }
            }
        }
    }
}

/** The editor of one preset: spectrum and band tuning, correction, name, and its actions. */
@Composable
private fun FilterEditor(
    preset: FilterPreset,
    busy: Boolean,
    onSave: (FilterPreset) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The draft is keyed on the preset object. When a save or a reload puts a new object in the
    // list, the draft resets to it and the selected band is cleared.
    var draft by remember(preset) { mutableStateOf(preset) }
    var band by remember(preset) { mutableStateOf<Int?>(null) }
    var picking by remember { mutableStateOf(false) }
    // The hue and hex values are not keyed. The custom colour persists across presets while the
    // editor stays composed.
    val hue = remember { mutableFloatStateOf(0f) }
    val hex = remember { mutableStateOf("") }

    AppScaffold {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Header(preset.name, onClose)
            Box(Modifier.tourTarget(PageTours.TARGET_EDIT_PREVIEW).fillMaxWidth().height(56.dp)) {
                SpectrumStrip(draft, enabled = true, corner = 10.dp, modifier = Modifier.fillMaxSize())
                Row(Modifier.fillMaxSize()) {
                    // This lays out `BAND_COUNT` equal-width transparent hit areas over the strip.
                    // Tapping one selects that band, and the selected one gets a white border.
                    repeat(FilterPreview.BAND_COUNT) { i ->
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .then(if (band == i) Modifier.border(2.dp, Color.White) else Modifier)
                                .semantics { contentDescription = "Band $i" }
                                .clickable { band = i },
                        )
                    }
                }
            }
            Text(
                "Add color",
                color = Brand,
                fontSize = 14.sp,
                modifier = Modifier.clickable { setHue(hue, hex, hue.floatValue); picking = true }.padding(vertical = 10.dp),
            )
            band?.let { i ->
                val hsl = draft.hslByBand[i] ?: BandHsl()
                // `+` builds a new map with band `i` replaced, and `copy` builds a new draft. Both
                // are new objects, so the state change recomposes.
                val change = { next: BandHsl -> draft = draft.copy(hslByBand = draft.hslByBand + (i to next)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(FilterPreview.bandColor(i, hsl)))
                    Spacer(Modifier.width(8.dp))
                    // The integer division truncates. For example, with eight bands, band 3 reads
                    // 3·360/8 = 135°.
                    Text("Band $i · ${i * 360 / FilterPreview.BAND_COUNT}°", color = AppTheme.textPrimary, fontSize = 14.sp)
                }
                // The hue moves a band by at most MANUAL_HUE_FRACTION of the wheel either way.
                val hueLimit = FilterPreview.MANUAL_HUE_FRACTION * 360f / FilterPreview.HUE_SHIFT_DEGREES
                LabeledSlider("Hue", hsl.hue, -hueLimit..hueLimit) { change(hsl.copy(hue = it)) }
                LabeledSlider("Saturation", hsl.saturation, -1f..1f) { change(hsl.copy(saturation = it)) }
                LabeledSlider("Lightness", hsl.luminance, -1f..1f) { change(hsl.copy(luminance = it)) }
            }
            Column(Modifier.tourTarget(PageTours.TARGET_EDIT_CORRECTION)) {
                SectionTitle("Correction")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per deficiency value; tapping it sets the draft's
                    // deficiency without changing severity.
                    Daltonizer.Deficiency.entries.forEach { d ->
                        val on = draft.deficiency == d
                        Text(
                            FilterApply.deficiencyLabel(d),
                            color = if (on) Color.White else Brand,
                            fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) Brand else AppTheme.cardBg)
                                .clickable { draft = draft.copy(deficiency = d) }.padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                // The slider is continuous, and the value is rounded to whole percent. The fixed
                // description stays "Strength" while the visible label carries the changing
                // number.
                LabeledSlider("Strength ${draft.severityPct}%", draft.severityPct.toFloat(), 0f..100f, "Strength") {
                    draft = draft.copy(severityPct = it.roundToInt())
                }
            }
            OutlinedTextField(
                value = draft.name,
                onValueChange = { draft = draft.copy(name = it) },
                label = ComposableSingletonsFilterScreen.presetNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only `draft` is passed, and the stored preset changes only when the handler's
                // update succeeds.
                Button(
                    onClick = { onSave(draft) },
                    enabled = !busy && draft.name.isNotBlank(),
                    modifier = Modifier.tourTarget(PageTours.TARGET_EDIT_SAVE).fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                    content = ComposableSingletonsFilterScreen.saveFilterButtonContent,
                )
                // This passes the current draft, unsaved edits included, and not the stored
                // preset.
                OutlinedButton(
                    onClick = { context.startActivity(AiFilterStudioActivity.editIntent(context, draft)) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsFilterScreen.editWithAiButtonContent,
                )
                // The eye test runs with the draft's name, deficiency, severity and band tuning,
                // whether or not they are saved.
                OutlinedButton(
                    onClick = {
                        context.startActivity(EyeTestActivity.verifyIntent(context, draft.name, draft.deficiency, draft.severityPct, draft.hslByBand))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsFilterScreen.eyeTestWithFilterButtonContent,
                )
                Button(
                    onClick = onDelete,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = AppTheme.Danger),
                    content = ComposableSingletonsFilterScreen.deleteFilterButtonContent,
                )
            }
        }
    }

    // Confirming only selects the band that `bandForHue` returns, so the band sliders can tune it.
    // The draft itself does not change.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(
                    onClick = { band = FilterPreview.bandForHue(hue.floatValue); picking = false },
                    content = ComposableSingletonsFilterScreen.tuneColorButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { picking = false }, content = ComposableSingletonsFilterScreen.cancelButtonContent) },
            title = ComposableSingletonsFilterScreen.customColorDialogTitle,
            text = {
                Column {
                    // The swatch uses the same saturation 1 and lightness 0.5 as `setHue`, so it
                    // matches the hex text.
                    Box(Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(6.dp)).background(Color.hsl(hue.floatValue, 1f, 0.5f)))
                    LabeledSlider("Hue ${hue.floatValue.roundToInt()}°", hue.floatValue, 0f..360f, "Custom hue", remember { HueSliderListener(hue, hex) })
                    OutlinedTextField(
                        value = hex.value,
                        onValueChange = remember { HexInputListener(hex, hue) },
                        label = ComposableSingletonsFilterScreen.hexColorLabel,
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/**
 * This is shared with the AI studio screen; the back arrow calls `onBack` directly.
 */
@Composable
internal fun Header(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            PhosphorIcons.Regular.ArrowLeft,
            contentDescription = "Back",
            tint = Brand,
            modifier = Modifier.size(28.dp).clickable(onClick = onBack),
        )
        Spacer(Modifier.width(12.dp))
        Text(title, color = Brand, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = AppTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

/** One preset: its spectrum drawn through its correction, its name and correction, and an action. */
@Composable
private fun PresetRow(preset: FilterPreset, active: Boolean, action: String, onClick: () -> Unit, onAction: () -> Unit) {
    // An active preset gets a brand border and a leading check mark.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AppTheme.cardBg)
            .then(if (active) Modifier.border(2.dp, Brand, RoundedCornerShape(14.dp)) else Modifier)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        SpectrumStrip(preset, enabled = true, corner = 6.dp, modifier = Modifier.fillMaxWidth().height(22.dp))
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (active) "✓ ${preset.name}" else preset.name, color = AppTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(preset.correctionLabel, color = AppTheme.textSecondary, fontSize = 12.sp)
            }
            // The action text has its own clickable, so a tap on it runs `onAction` and not the
            // row's `onClick`.
            Text(action, color = Brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onAction).padding(8.dp))
        }
    }
}

/**
 * The description defaults to the label. Callers pass a fixed one when the label includes a
 * changing value.
 */
@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, description: String = label, onChange: (Float) -> Unit) {
    Text(label, color = AppTheme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    Slider(
        value = value,
        onValueChange = onChange,
        valueRange = range,
        colors = SliderDefaults.colors(thumbColor = Brand, activeTrackColor = Brand),
        modifier = Modifier.semantics { contentDescription = description },
    )
}

/** Loads the collection into [initial] (or marks [loadFailed]) and the saved eye test into [eyeTest]. */
internal fun load(
    context: Context,
    loadFailed: MutableState<Boolean>,
    initial: MutableState<FilterCollection>,
    eyeTest: MutableState<EyeTestPhase.Results?>,
) {
    // The two fetches are independent. A user-data error is ignored, and `eyeTest` keeps its
    // previous value.
    loadFailed.value = false
    FilterPresetRepository.fetch(context, LoadResultCallback(initial, loadFailed))
    UserDataRepository.fetch(context, object : UserDataRepository.FetchCallback {
        override fun onLoaded(data: UserDataRepository.UserData) { eyeTest.value = data.eyeTest }
        override fun onError(message: String) {}
    })
}

/** Makes [id] the active preset and persists the selection. */
internal fun selectPreset(activeId: MutableState<String>, context: Context, id: String) {
    // The selection changes on screen before it is persisted. If saving fails, only a toast
    // appears, and the selection is not rolled back. `null` leaves the enabled flag unchanged.
    activeId.value = id
    persistSelection(context, id, null) {}
}

/** Saves [preset] over its stored version; the list shows it and the editor closes. */
internal fun saveEdited(
    context: Context,
    busy: MutableState<Boolean>,
    presets: SnapshotStateList<FilterPreset>,
    editingId: MutableState<String>,
    preset: FilterPreset,
) {
    // On success the returned preset replaces the one with the same id, and the editor closes. A
    // preset whose id is no longer listed is not added. On error the editor stays open with its
    // draft.
    busy.value = true
    FilterPresetRepository.update(context, preset, object : FilterPresetRepository.PresetCallback {
        override fun onResult(preset: FilterPreset) {
            busy.value = false
            val i = presets.indexOfFirst { it.id == preset.id }
            if (i >= 0) presets[i] = preset
            editingId.value = ""
        }

        override fun onError(message: String) {
            busy.value = false
            toast(context, message)
        }
    })
}

/** Deletes the edited preset; when it was the active one, the first left becomes active. */
private fun deletePreset(
    context: Context,
    busy: MutableState<Boolean>,
    presets: SnapshotStateList<FilterPreset>,
    activeId: MutableState<String>,
    editingId: MutableState<String>,
) {
    // The id is captured before the asynchronous call, so a later change to `editingId` cannot
    // change which preset is removed.
    val id = editingId.value
    busy.value = true
    FilterPresetRepository.delete(context, id, object : FilterPresetRepository.WriteCallback {
        override fun onSaved() {
            busy.value = false
            presets.removeAll { it.id == id }
            // If no preset remains, the active id becomes the empty string (none).
            if (activeId.value == id) activeId.value = presets.firstOrNull()?.id ?: ""
            editingId.value = ""
        }

        override fun onError(message: String) {
            busy.value = false
            toast(context, message)
        }
    })
}

/** Persists the active preset and/or the enabled flag (null: unchanged); [done] runs once saved. */
internal fun persistSelection(context: Context, id: String?, enabled: Boolean?, done: () -> Unit) {
    // Errors only toast, and `done` runs only after a successful save.
    FilterPresetRepository.saveSelection(context, id, enabled, object : FilterPresetRepository.WriteCallback {
        override fun onSaved() = done()
        override fun onError(message: String) = toast(context, message)
    })
}

/** Moves the custom colour to [value] degrees; the hex field shows that hue at full saturation. */
internal fun setHue(hue: MutableFloatState, hex: MutableState<String>, value: Float) {
    hue.floatValue = value
    // Masking with `0xFFFFFF` drops the alpha byte so the format gives exactly six digits. For
    // example, hue 0 gives pure red, "#FF0000", and hue 120 gives "#00FF00".
    hex.value = "#%06X".format(ColorUtils.HSLToColor(floatArrayOf(value, 1f, 0.5f)) and 0xFFFFFF)
}

/** Keeps what is typed; a full `#RRGGBB` moves the hue to that colour's. */
internal fun onHexTyped(hex: MutableState<String>, hue: MutableFloatState, text: String) {
    // The typed text is always kept, even when it is partial.
    hex.value = text
    // An optional `#` followed by exactly six hex digits after trimming is accepted. For example,
    // "00ff00" parses to 0x00FF00. Anything else returns early and leaves the hue as it was.
    val rgb = Regex("#?([0-9a-fA-F]{6})").matchEntire(text.trim())?.groupValues?.get(1)?.toInt(16) ?: return
    val hsl = FloatArray(3)
    // Full alpha is set before the conversion, and hue comes out in degrees. For example, 0x00FF00
    // yields 120.
    ColorUtils.colorToHSL(rgb or 0xFF000000.toInt(), hsl)
    hue.floatValue = hsl[0]
}

internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
