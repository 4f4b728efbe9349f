package com.team.visuall2.filter

import com.team.visuall2.core.Daltonizer
import java.util.UUID

/**
 * Everything [FilterProfile] carries plus an identity and a display name.
 * The correction (deficiency + severity + source) and the per-hue tuning are
 * bundled together.
 *
 * [toProfile] yields a [FilterProfile] for this preset; [fromProfile] captures
 * a profile under a name.
 */
data class FilterPreset(
    val id: String,
    val name: String,
    val deficiency: Daltonizer.Deficiency,
    val severityPct: Int,
    val source: FilterSource,
    val savedAtMs: Long,
    val hslByBand: Map<Int, BandHsl> = emptyMap(),
) {
    /**
     * Clamped before scaling, so 150 gives 1.0 and -5 gives 0.0, while correctionLabel still shows
     * the raw severityPct.
     */
    val severityFraction: Float get() = severityPct.coerceIn(0, 100) / 100f

    /**
     * A copy with null-safe defaults: a preset whose [hslByBand] came back
     * null (e.g. built without running the constructor) gets an empty map.
     */
    fun normalized(): FilterPreset =
        if (hslByBand != null) this else copy(hslByBand = emptyMap())

    /**
     * Enabled is not stored on the preset and must be supplied by the caller; id and name do not
     * carry into the profile.
     */
    fun toProfile(enabled: Boolean): FilterProfile =
        FilterProfile(deficiency, severityPct, enabled, source, savedAtMs, hslByBand)

    /** Human summary of the correction, e.g. "Deutan · 80%". */
    val correctionLabel: String
        get() = when (deficiency) {
            // Severity is omitted here because no correction applies at any severity.
            Daltonizer.Deficiency.NONE   -> "No correction"
            Daltonizer.Deficiency.PROTAN -> "Protan · $severityPct%"
            Daltonizer.Deficiency.DEUTAN -> "Deutan · $severityPct%"
            Daltonizer.Deficiency.TRITAN -> "Tritan · $severityPct%"
        }

    companion object {
        fun newId(): String = UUID.randomUUID().toString()

        /**
         * Without an explicit id, each call mints a fresh UUID, so capturing the same profile
         * twice yields two distinct presets.
         */
        fun fromProfile(profile: FilterProfile, name: String, id: String = newId()): FilterPreset =
            FilterPreset(
                id = id,
                name = name,
                deficiency = profile.deficiency,
                severityPct = profile.severityPct,
                source = profile.source,
                savedAtMs = profile.savedAtMs,
                hslByBand = profile.hslByBand,
            )
    }
}
