package com.team.visuall2.filter

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Forwards a new hue value to setHue. */
internal class HueSliderListener(
    private val hue: MutableFloatState,
    private val hex: MutableState<String>
) : (Float) -> Unit {
    /**
     * Argument order differs from HexInputListener: setHue takes the hue state before the hex
     * state.
     */
    override fun invoke(value: Float) = setHue(hue, hex, value)
}
