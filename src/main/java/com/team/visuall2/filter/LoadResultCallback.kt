package com.team.visuall2.filter

import androidx.compose.runtime.MutableState
import com.team.visuall2.api.FilterPresetRepository

/** Stores the loaded filter collection, or marks the load as failed. */
class LoadResultCallback(
    private val initial: MutableState<FilterCollection>,
    private val loadFailed: MutableState<Boolean>
) : FilterPresetRepository.LoadCallback {
    override fun onLoaded(collection: FilterCollection) {
        // Replaces the whole collection in one assignment.
        initial.value = collection
    }

    override fun onError(message: String) {
        // The message is dropped, so callers only see the loadFailed flag.
        loadFailed.value = true
    }
}
