/*
 * Adapts the activity's selectSimulation into a function of one Daltonizer deficiency, passing
 * each value straight through.
 */
package com.team.visuall2.capture

import com.team.visuall2.core.Daltonizer

/** Bound reference to [CaptureActivity.selectSimulation]. */
private class SelectSimulationRef(private val receiver: CaptureActivity) : (Daltonizer.Deficiency) -> Unit {
    override fun invoke(deficiency: Daltonizer.Deficiency) {
        receiver.selectSimulation(deficiency)
    }
}
