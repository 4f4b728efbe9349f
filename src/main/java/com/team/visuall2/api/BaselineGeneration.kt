package com.team.visuall2.api

import android.content.Context
import com.team.visuall2.eyetest.EyeTestPhase
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.offline.OfflineStore

/**
 * Generates the baseline filters of an eye test on the server. A failed generation keeps its eye
 * test in [OfflineStore] until a later one succeeds or the eye-test data is deleted.
 */
object BaselineGeneration {
    fun sync(context: Context, results: EyeTestPhase.Results) {
        FilterPresetRepository.generateBaselines(context, results, object : FilterPresetRepository.BaselinesCallback {
            override fun onLoaded(baselines: List<FilterPreset>) = OfflineStore.saveFailedBaselineEyeTest(context, null)
            override fun onError(message: String) = OfflineStore.saveFailedBaselineEyeTest(context, results)
        })
    }

    fun discardFailure(context: Context) = OfflineStore.saveFailedBaselineEyeTest(context, null)
}
