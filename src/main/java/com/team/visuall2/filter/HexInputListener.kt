/*
 * Holds the hex and hue states so a text field's (String) -> Unit callback can call onHexTyped.
 */
package com.team.visuall2.filter

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Forwards typed hex text to onHexTyped. */
internal class HexInputListener(
    private val hex: MutableState<String>,
    private val hue: MutableFloatState
) : (String) -> Unit {
    override fun invoke(text: String) = onHexTyped(hex, hue, text)
}
