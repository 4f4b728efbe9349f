/*
 * Holds the filter presets, the active preset's id and one shared on/off flag, and resolves them
 * into the single FilterProfile to apply.
 */
package com.team.visuall2.filter

data class FilterCollection(
    val presets: List<FilterPreset> = emptyList(),
    val activeId: String? = null,
    val enabled: Boolean = false,
) {
    val activePreset: FilterPreset?
        get() = presets.firstOrNull { it.id == activeId } ?: presets.firstOrNull()

    fun isEmpty(): Boolean = presets.isEmpty()

    fun normalized(): FilterCollection {
        val cleaned = presets.map { it.normalized() }
        // An activeId not among the presets becomes the first preset's id, or null when there are
        // none.
        val id = activeId?.takeIf { active -> cleaned.any { it.id == active } }
            ?: cleaned.firstOrNull()?.id
        return copy(presets = cleaned, activeId = id)
    }

    fun activeProfile(fallbackNowMs: Long): FilterProfile =
        activePreset?.toProfile(enabled)
            ?: FilterProfile.manualDefault(fallbackNowMs).copy(enabled = enabled)
}
