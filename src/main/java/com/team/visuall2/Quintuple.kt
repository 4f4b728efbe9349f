package com.team.visuall2

import androidx.compose.ui.text.input.KeyboardType

/**
 * Private to this file, so only code here can construct or read it.
 */
private data class Quintuple(
    val a: String,
    val b: String,
    val c: String,
    val d: KeyboardType,
    val e: Boolean
)
