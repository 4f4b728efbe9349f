package com.team.visuall2

import androidx.compose.ui.text.input.KeyboardType

/**
 * The five settings of one edit screen mode: title, subtitle, hint, keyboard type, masking.
 */
internal data class Quintuple(
    val title: String,
    val subtitle: String,
    val hint: String,
    val keyboardType: KeyboardType,
    val isPassword: Boolean
)
