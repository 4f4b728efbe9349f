package com.team.visuall2.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** The screens' common frame: a full-screen backdrop whose content stays clear of the system bars. */
@Composable
fun AppScaffold(containerColor: Color = AppTheme.ScreenBg, content: @Composable () -> Unit) {
    Scaffold(containerColor = containerColor) { insets ->
        Box(Modifier.fillMaxSize().padding(insets)) { content() }
    }
}
