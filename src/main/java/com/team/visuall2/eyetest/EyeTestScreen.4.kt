package com.team.visuall2.eyetest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any read without a provider above it falls back to LightPalette, whatever isDark says.
 */
private val LocalEyePalette = compositionLocalOf { LightPalette }

/**
 * Shared page shell: header, an optional title/subtitle block, a content
 * area that fills the remaining height and a bottom area below it.
 */
@Composable
private fun EyePage(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onExit: () -> Unit,
    title: String? = null,
    subtitle: String? = null,
    scrollable: Boolean = false,
    bottom: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalEyePalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        // Header (fixed)
        EyeHeader(
            isDark = isDark,
            onToggleTheme = onToggleTheme,
            onExit = onExit,
        )

        if (title != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                color = p.title,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A subtitle without a title still gets its 6dp top gap.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = p.textSecondary,
                fontSize = 14.sp,
            )
        }
        // A title or subtitle gets a 20dp gap before the content; with neither, only 8dp separates
        // the header from it.
        if (title != null || subtitle != null) {
            Spacer(Modifier.height(20.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }

        // Content area, scrollable when requested
        val contentMod = Modifier
            .weight(1f)
            .fillMaxWidth()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        // Weight(1f) gives the content only the height left after the header, titles and bottom
        // area, so the bottom stays pinned. That bounded height is also what lets verticalScroll
        // work here.
        Column(modifier = contentMod) { content() }

        // Bottom area, pinned below the content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            content = { bottom() },
        )
    }
}
