package com.team.visuall2

import androidx.compose.ui.text.input.KeyboardType

/**
 * The five settings of one edit screen mode: title, subtitle, hint, keyboard type, masking.
 */
internal data class Quintuple(
    val a: String,
    val b: String,
    val c: String,
    val d: KeyboardType,
    val e: Boolean
)
