/*
 * Holds fixed Compose content blocks for the filter screen's buttons, labels and dialog title,
 * each stored once as a lambda value so callers pass the same instance into a slot instead of
 * building it anew. Most take a RowScope receiver, so they lay out their children left to right
 * inside a button's content row. The three without a receiver fit plain composable slots. Text
 * colours come from Brand or fixed colours.
 */
package com.team.visuall2.filter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Plus
import com.adamglin.phosphoricons.regular.Sparkle

internal object ComposableSingletonsFilterScreen {
    /**
     * This and retryTextButtonContent both read "Retry" but differ in colour, size and weight, so
     * swapping them changes the look.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Retry", color = Color.White)
    }

    /**
     * The icon and text are both tinted Brand and separated by a 6dp spacer. A null
     * contentDescription leaves the icon unannounced by screen readers, so the visible text alone
     * labels the button.
     */
    val newBlankButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Plus,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Brand
        )

        Spacer(modifier = Modifier.width(6.dp))

        Text("New blank", color = Brand, fontSize = 14.sp)
    }

    /**
     * Same icon, spacer and 14sp text layout as newBlankButtonContent, but in white and with the
     * Sparkle icon.
     */
    val buildWithAiButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Sparkle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )

        Spacer(modifier = Modifier.width(6.dp))

        Text("Build with AI", color = Color.White, fontSize = 14.sp)
    }

    val retryTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Retry", color = Brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * There is no RowScope receiver here, so this fits slots typed () -> Unit, as do
     * customColorDialogTitle and hexColorLabel.
     */
    val presetNameLabel: @Composable () -> Unit = {
        Text("Preset name", fontSize = 12.sp)
    }

    /**
     * The 15sp Medium style is shared with the edit, eye-test and delete contents, so changing one
     * alone makes these labels mismatch.
     */
    val saveFilterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save filter",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Unlike saveFilterButtonContent, this puts a 16dp Brand-tinted icon and a 6dp gap before its
     * 15sp Medium text.
     */
    val editWithAiButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Sparkle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Brand
        )

        Spacer(Modifier.width(6.dp))

        Text(
            text = "Edit with AI",
            color = Brand,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val eyeTestWithFilterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Eye test with filter",
            color = Brand,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val deleteFilterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete filter",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val tuneColorButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tune this color",
            color = Brand
        )
    }

    /**
     * 0xFF666666 is a fully opaque grey, because the leading FF is the alpha byte.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFF666666))
    }

    val customColorDialogTitle: @Composable () -> Unit = {
        Text("Select custom color")
    }

    /**
     * The label's example shows the expected form: a leading # and six hex digits.
     */
    val hexColorLabel: @Composable () -> Unit = {
        Text("Hex color (e.g. #2E86DE)", fontSize = 12.sp)
    }
}
