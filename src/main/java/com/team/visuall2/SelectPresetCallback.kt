/*
 * A write callback that hands transport errors to the interface default and discards other errors
 * and success.
 */
package com.team.visuall2

import com.team.visuall2.api.FilterPresetRepository

class SelectPresetCallback : FilterPresetRepository.WriteCallback {
    override fun onTransportError(message: String) {
        super.onTransportError(message)
    }

    override fun onError(message: String) {
        // Errors are ignored.
    }

    override fun onSaved() {
    }
}
