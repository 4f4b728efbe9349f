/*
 * Adapts selectSimulation to a function value that takes a Daltonizer deficiency and forwards it
 * unchanged.
 */
package com.team.visuall2

import com.team.visuall2.core.Daltonizer

private class SelectSimulationHandler(
    private val receiver: FileViewerActivity,
) : (Daltonizer.Deficiency) -> Unit {
    override fun invoke(deficiency: Daltonizer.Deficiency) {
        receiver.selectSimulation(deficiency)
    }
}
