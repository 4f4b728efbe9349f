package com.team.visuall2

import android.graphics.Bitmap
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.github.chrisbanes.photoview.PhotoView
import com.rajat.pdfviewer.PdfRendererView
import com.team.visuall2.capture.CenterColor
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.capture.ui.ColorProbeCrosshair
import com.team.visuall2.capture.ui.ColorProbeLoupe
import com.team.visuall2.capture.ui.SubjectPickCanvas
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterToggleBar
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.tourTarget

private const val EXPORT_DIALOG_TAG = "export_dialog"
private const val PROBE_FINGER_LIFT_DP = 72f
private val Brand = AppTheme.brand

@Composable
private fun FileViewerScreen(
    fileName: String,
    fileSize: String,
    fileKind: FileKind,
    unsupportedMessage: String,
    profile: FilterProfile,
    filterEnabled: Boolean,
    status: String,
    onBack: () -> Unit,
    onSelectFile: () -> Unit,
    onExport: () -> Unit,
    onToggleFilter: (Boolean) -> Unit,
    onEditFilter: () -> Unit,
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    simulation: Daltonizer.Deficiency,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit,
    filterLoadFailed: Boolean,
    filterLoading: Boolean,
    onRetryFilterLoad: () -> Unit,
    onPhotoViewReady: (PhotoView) -> Unit,
    onPdfViewReady: (PdfRendererView) -> Unit,
    onPlayerViewReady: (PlayerView) -> Unit,
    segmentEnabled: Boolean,
    onToggleSegment: (Boolean) -> Unit,
    subjects: List<CapturedSubject>,
    selectedSubjectId: Int?,
    renderedSubject: Bitmap?,
    segmentBusy: Boolean,
    segmentStatus: String,
    onPickSubject: (Int, Int) -> Unit,
    probeColor: CenterColor?,
    probePos: Offset?
) {
    AppScaffold {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Brand).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    PhosphorIcons.Regular.CaretLeft,
                    stringResource(R.string.cd_back),
                    Modifier.clickable(onClick = onBack).padding(end = 12.dp).size(22.dp),
                    Color.White
                )
                Text(
                    stringResource(R.string.file_viewer_title),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                // Export is offered only when a previewable file is loaded.
                if (fileKind != FileKind.NONE && fileKind != FileKind.UNSUPPORTED) {
                    Text(
                        stringResource(R.string.action_export),
                        modifier = Modifier.clickable(onClick = onExport).padding(end = 16.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Text(
                    stringResource(R.string.action_open),
                    modifier = Modifier.clickable(onClick = onSelectFile),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Status text appears only while a file name is set, so a status set with no file name
            // stays hidden.
            if (fileName.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(fileName, color = Color(0xFF1A1A1A), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(status, color = Color(0xFF666666), fontSize = 12.sp)
                }
            }
            if (fileSize.isNotEmpty()) {
                Text(
                    fileSize,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF666666),
                    fontSize = 11.sp
                )
            }

            // The weight lets the preview take all height left between the header and the filter
            // bar.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFEFEFEF))) {
                when (fileKind) {
                    FileKind.IMAGE -> Box(Modifier.fillMaxSize()) {
                        if (segmentEnabled) {
                            // Subject picking replaces the plain image while segmentation is on
                            if (renderedSubject != null && subjects.isNotEmpty()) {
                                // Canvas dimensions come from the rendered bitmap, so picked
                                // coordinates are in bitmap pixels rather than screen pixels.
                                SubjectPickCanvas(
                                    renderedSubject.width,
                                    renderedSubject.height,
                                    renderedSubject,
                                    subjects,
                                    selectedSubjectId,
                                    onPickSubject
                                )
                            } else {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    if (segmentBusy) {
                                        CircularProgressIndicator(color = Brand)
                                        Spacer(Modifier.height(12.dp))
                                    }
                                    Text(segmentStatus, color = Color(0xFF666666), fontSize = 13.sp)
                                }
                            }
                        } else {
                            // Held inside this branch, so it resets to zero whenever segmentation
                            // is toggled or the file kind changes. It stays zero until the first
                            // layout pass reports a size.
                            var viewSize by remember { mutableStateOf(IntSize.Zero) }
                            // The factory runs each time this view enters composition, including
                            // when segmentation is switched back off. The callback then receives a
                            // fresh PhotoView, so the caller must load the image into it again.
                            AndroidView(
                                factory = { ctx -> PhotoView(ctx).also { onPhotoViewReady(it) } },
                                modifier = Modifier.fillMaxSize().onSizeChanged { viewSize = it }
                            )
                            // The crosshair appears once a position exists, even before a color is
                            // sampled. The loupe needs both the position and the color.
                            if (probePos != null) {
                                ColorProbeCrosshair(probePos, probeColor?.let { Color(it.argb) })
                                if (probeColor != null) {
                                    // Width is zero until the PhotoView has been measured, so the
                                    // loupe must cope with a zero width on the first frame.
                                    ColorProbeLoupe(probeColor, probePos, viewSize.width)
                                }
                            }
                        }
                    }

                    // Each file kind has its own AndroidView, so switching kinds discards the old
                    // view and calls the ready callback with a new one.
                    FileKind.PDF -> AndroidView(
                        factory = { ctx -> PdfRendererView(ctx).also { onPdfViewReady(it) } },
                        modifier = Modifier.fillMaxSize()
                    )

                    // Inflated with a null parent, so layout params from the XML root are ignored
                    // and the Compose modifier sets the size. The cast throws ClassCastException
                    // if the layout's root is not a PlayerView.
                    FileKind.VIDEO -> AndroidView(
                        factory = { ctx ->
                            (LayoutInflater.from(ctx).inflate(R.layout.view_player, null) as PlayerView)
                                .also { onPlayerViewReady(it) }
                        },
                        modifier = Modifier.fillMaxSize()
                    )

                    FileKind.UNSUPPORTED -> Column(
                        modifier = Modifier.fillMaxSize().padding(20.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            stringResource(R.string.file_cannot_preview),
                            color = Brand,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(unsupportedMessage, color = Color(0xFF666666), fontSize = 13.sp)
                    }

                    FileKind.NONE -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(stringResource(R.string.file_no_selection), color = Color(0xFF666666), fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        Column(
                            Modifier
                                .background(Brand, RoundedCornerShape(999.dp))
                                .clickable(onClick = onSelectFile)
                                .padding(horizontal = 24.dp, vertical = 12.dp)
                        ) {
                            Text(
                                stringResource(R.string.action_select_file),
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // Segmentation is offered only for images, matching the IMAGE-only segmentation branch
            // above.
            FilterToggleBar(
                profile,
                filterEnabled,
                onToggleFilter,
                onEditFilter,
                false,
                presets,
                activeId,
                onSelectPreset,
                filterLoading,
                filterLoadFailed,
                onRetryFilterLoad,
                segmentAvailable = fileKind == FileKind.IMAGE,
                segmentEnabled = segmentEnabled,
                onToggleSegment = onToggleSegment,
                simulation = simulation,
                onSelectSimulation = onSelectSimulation,
                modifier = Modifier.tourTarget("filter_bar")
            )
        }
    }
}
