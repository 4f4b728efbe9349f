package com.team.visuall2.api

import com.team.visuall2.eyetest.EyeTestPhase

/** One recorded eye-test run, as the history shows it. */
data class EyeTestHistoryEntry(
    val id: String,
    val deviceId: String?,
    val thisDevice: Boolean,
    val filtered: Boolean,
    val filterContext: HistoryFilterContext?,
    val results: EyeTestPhase.Results,
    val takenAtMs: Long,
)
