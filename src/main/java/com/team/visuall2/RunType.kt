package com.team.visuall2

import com.team.visuall2.api.EyeTestHistoryEntry

/**
 * Run category selector. Classification uses the [EyeTestHistoryEntry.filtered]
 * flag on each session: a run is filtered if and only if that flag is set.
 */
internal enum class RunType(val label: String) {
    ALL("All"),
    PLAIN("Eye tests"),
    FILTERED("Filter checks");

    /**
     * ALL accepts every entry, so PLAIN and FILTERED together split exactly the entries ALL
     * matches.
     */
    fun matches(entry: EyeTestHistoryEntry): Boolean = when (this) {
        ALL      -> true
        PLAIN    -> !entry.filtered
        FILTERED -> entry.filtered
    }
}
