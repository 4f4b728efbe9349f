package com.team.visuall2

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowClockwise
import com.adamglin.phosphoricons.regular.ArrowLeft
import com.adamglin.phosphoricons.regular.ArrowRight
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterToggleBar
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.tourTarget

private val Brand = AppTheme.brand

/**
 * The caller owns all state here; this screen only displays values and reports events. Typed text
 * shows only after the caller feeds it back through onUrlChange. The WebView is created once, when
 * it enters composition, and is handed out through onWebViewReady. The url value never loads a
 * page here, so navigation and filtering must go through that handle.
 */
@Composable
private fun BrowserScreen(
    url: String,
    onUrlChange: (String) -> Unit,
    onUrlSubmit: (String) -> Unit,
    profile: FilterProfile,
    filterEnabled: Boolean,
    status: String,
    onBack: () -> Unit,
    onBrowserBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit,
    onToggleFilter: (Boolean) -> Unit,
    onEditFilter: () -> Unit,
    presets: List<FilterPreset>,
    activeId: String,
    onSelectPreset: (String) -> Unit,
    simulation: Daltonizer.Deficiency,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit,
    filterLoadFailed: Boolean,
    filterLoading: Boolean,
    onRetryFilterLoad: () -> Unit,
    onWebViewReady: (WebView) -> Unit
) {
    AppScaffold {
        Column(modifier = Modifier.fillMaxSize()) {
            // Toolbar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brand)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This leaves the screen, which is different from onBrowserBack, which steps back
                // through page history.
                ToolbarBtn(PhosphorIcons.Regular.CaretLeft, stringResource(R.string.cd_close), onBack)
                ToolbarBtn(PhosphorIcons.Regular.ArrowLeft, stringResource(R.string.cd_back), onBrowserBack)
                ToolbarBtn(PhosphorIcons.Regular.ArrowRight, stringResource(R.string.cd_forward), onForward)
                ToolbarBtn(PhosphorIcons.Regular.ArrowClockwise, stringResource(R.string.cd_refresh), onRefresh)
                // Go submits the url value from this composition, which is the text shown in the
                // field. This holds only while the caller keeps it up to date through onUrlChange.
                OutlinedTextField(
                    value = url,
                    onValueChange = onUrlChange,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onGo = { onUrlSubmit(url) }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White
                    )
                )
            }

            // An empty status adds nothing to the layout, so the WebView's weight(1f) gets that
            // height back.
            if (status.isNotEmpty()) {
                Text(
                    text = status,
                    fontSize = 11.sp,
                    color = Color(0xFF666666),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }

            // WebView fills everything except the bottom bar.
            AndroidView(
                factory = { context -> WebView(context).also { onWebViewReady(it) } },
                modifier = Modifier.fillMaxWidth().weight(1f)
            )

            // Filter controls, marked as a feature-tour target.
            Box(Modifier.tourTarget("filter_bar")) {
                // The full, non-compact bar is used here with the simulation picker shown.
                // Loading, failure and retry are passed straight through from the caller.
                FilterToggleBar(
                    profile = profile,
                    enabled = filterEnabled,
                    onToggle = onToggleFilter,
                    onEdit = onEditFilter,
                    compact = false,
                    presets = presets,
                    activePresetId = activeId,
                    onSelectPreset = onSelectPreset,
                    loading = filterLoading,
                    loadFailed = filterLoadFailed,
                    onRetryLoad = onRetryFilterLoad,
                    simulation = simulation,
                    onSelectSimulation = onSelectSimulation,
                    showSimulation = true
                )
            }
        }
    }
}

@Composable
private fun ToolbarBtn(icon: ImageVector, description: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the padding is part of the touch target. Each button
    // is tappable over 38 x 30 dp (22 + 2 x 8 wide, 22 + 2 x 4 tall), not just the 22 dp icon.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .size(22.dp),
        tint = Color.White
    )
}
