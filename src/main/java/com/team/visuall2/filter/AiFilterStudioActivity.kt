package com.team.visuall2.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.team.visuall2.core.Daltonizer

/**
 * Hosts the AI Filter studio screen, optionally opened in edit mode for an existing preset.
 */
class AiFilterStudioActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The preset is rebuilt from the launch intent's extras, so a launch without them (or
            // with unreadable ones) opens the studio with a null editPreset.
            AiFilterStudioScreen(onBack = { finish() }, editPreset = parseEditPreset())
        }
    }

    /**
     * Edit mode entry: rebuilds the [FilterPreset] flattened into `edit_preset_*` extras
     * (see [editIntent]). A missing id or name, or an unknown deficiency, yields `null`
     * (same as a normal new-filter launch).
     */
    private fun parseEditPreset(): FilterPreset? {
        val id = intent.getStringExtra(EXTRA_ID) ?: return null
        val name = intent.getStringExtra(EXTRA_NAME) ?: return null
        // An absent deficiency extra becomes "", and valueOf then throws like any unknown name.
        // runCatching turns that into null and aborts edit mode.
        val deficiency = runCatching {
            Daltonizer.Deficiency.valueOf(intent.getStringExtra(EXTRA_DEFICIENCY) ?: "")
        }.getOrNull() ?: return null
        // A missing severity reads as 0 instead of cancelling edit mode.
        val severityPct = intent.getIntExtra(EXTRA_SEVERITY, 0)
        // Unlike deficiency, an unknown or missing source does not cancel edit mode. It falls back
        // to MANUAL.
        val source = runCatching {
            FilterSource.valueOf(intent.getStringExtra(EXTRA_SOURCE) ?: "")
        }.getOrDefault(FilterSource.MANUAL)
        // A missing timestamp is replaced by the current time.
        val savedAtMs = intent.getLongExtra(EXTRA_SAVED_AT, System.currentTimeMillis())

        val bands = intent.getIntArrayExtra(EXTRA_BANDS) ?: IntArray(0)
        val hues = intent.getFloatArrayExtra(EXTRA_BAND_HUE) ?: FloatArray(0)
        val sats = intent.getFloatArrayExtra(EXTRA_BAND_SAT) ?: FloatArray(0)
        val lums = intent.getFloatArrayExtra(EXTRA_BAND_LUM) ?: FloatArray(0)
        // The four arrays are parallel, so entry i of each belongs to band bands[i]. If any length
        // differs, per-band shifts are dropped entirely instead of being paired wrongly. For
        // example, bands [3] with hues [0.1] and sats [0] but no lums gives an empty map.
        val hslByBand: Map<Int, BandHsl> =
            if (bands.size == hues.size && bands.size == sats.size && bands.size == lums.size) {
                // associate keeps the last value for a repeated band number. editIntent never
                // repeats one, because the numbers come from map keys.
                bands.indices.associate {
                    bands[it] to BandHsl(hues[it], sats[it], lums[it])
                }
            } else {
                emptyMap()
            }

        return FilterPreset(
            id = id,
            name = name,
            deficiency = deficiency,
            severityPct = severityPct,
            hslByBand = hslByBand,
            source = source,
            savedAtMs = savedAtMs,
        )
    }

    companion object {
        private const val EXTRA_ID = "edit_preset_id"
        private const val EXTRA_NAME = "edit_preset_name"
        private const val EXTRA_DEFICIENCY = "edit_preset_deficiency"
        private const val EXTRA_SEVERITY = "edit_preset_severity"
        private const val EXTRA_SOURCE = "edit_preset_source"
        private const val EXTRA_SAVED_AT = "edit_preset_saved_at"
        private const val EXTRA_BANDS = "edit_preset_bands"
        private const val EXTRA_BAND_HUE = "edit_preset_band_hue"
        private const val EXTRA_BAND_SAT = "edit_preset_band_sat"
        private const val EXTRA_BAND_LUM = "edit_preset_band_lum"

        /**
         * Builds the explicit Intent that re-opens the studio in edit mode for [preset].
         * The per-band HSL [Map] is flattened into parallel primitive arrays, since it
         * doesn't fit a flat Intent extra directly.
         */
        fun editIntent(context: Context, preset: FilterPreset): Intent {
            // The entries are copied to a list once, so all four arrays below share one index
            // order. For example, {3 -> BandHsl(0.1, 0, 0)} becomes bands [3], hues [0.1], sats
            // [0], lums [0].
            val bandEntries = preset.hslByBand.entries.toList()
            val bands = bandEntries.map { it.key }.toIntArray()
            val hues = bandEntries.map { it.value.hue }.toFloatArray()
            val sats = bandEntries.map { it.value.saturation }.toFloatArray()
            val lums = bandEntries.map { it.value.luminance }.toFloatArray()
            // Enums travel as their name strings so that parseEditPreset can read them back with
            // valueOf.
            return Intent(context, AiFilterStudioActivity::class.java)
                .putExtra(EXTRA_ID, preset.id)
                .putExtra(EXTRA_NAME, preset.name)
                .putExtra(EXTRA_DEFICIENCY, preset.deficiency.name)
                .putExtra(EXTRA_SEVERITY, preset.severityPct)
                .putExtra(EXTRA_SOURCE, preset.source.name)
                .putExtra(EXTRA_SAVED_AT, preset.savedAtMs)
                .putExtra(EXTRA_BANDS, bands)
                .putExtra(EXTRA_BAND_HUE, hues)
                .putExtra(EXTRA_BAND_SAT, sats)
                .putExtra(EXTRA_BAND_LUM, lums)
        }
    }
}
