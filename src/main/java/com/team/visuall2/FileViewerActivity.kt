/*
 * Lets the user open an image, video or PDF through the system picker, shows it in a matching
 * platform view inside a Compose screen, and lays a colour-vision correction or simulation over
 * it. The activity keeps its state in Compose state fields and passes them into FileViewerScreen.
 * That screen's view factories hand their PhotoView, PdfRendererView or PlayerView back, and each
 * tryLoadInto method runs both when the file is chosen and when its view appears, so content loads
 * whichever happens second. applyColorCorrection pushes the current filter, simulation or subject
 * render onto the showing view. For images, segmentation lets the filter be rendered for one
 * picked subject, and a long press probes pixel colours. Export either copies the bytes, writes a
 * filtered PNG, or runs the PDF or video exporter off the main thread.
 */
package com.team.visuall2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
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
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.github.chrisbanes.photoview.PhotoView
import com.rajat.pdfviewer.PdfRendererView
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.capture.CenterColor
import com.team.visuall2.capture.DaltonizeCompositor
import com.team.visuall2.capture.segmentation.SubjectSegmenterClient
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.capture.state.SubjectHit
import com.team.visuall2.capture.ui.ColorProbeCrosshair
import com.team.visuall2.capture.ui.ColorProbeLoupe
import com.team.visuall2.capture.ui.SubjectPickCanvas
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect
import com.team.visuall2.filter.FilterToggleBar
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.ColorNames
import com.team.visuall2.util.LoadingWithTextDialog
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import com.team.visuall2.util.export.PdfFilterExporter
import com.team.visuall2.util.export.VideoFilterExporter
import com.team.visuall2.util.tourTarget
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns every piece of viewer state. Fields backed by mutableStateOf are read inside setContent, so
 * assigning them recomposes the screen. Plain fields such as the views, the player and the pending
 * export are imperative handles that trigger no recomposition.
 */
class FileViewerActivity : AppCompatActivity() {

    /**
     * Filled by resolveExportMode just before the save dialog opens, and consumed by exportInline
     * when the destination comes back. exportInline clears it afterwards. Null means the original
     * bytes are copied.
     */
    private var pendingExportBitmap: Bitmap? = null
    /**
     * Decided in buildExportIntent before the create-document picker opens, and read in exportTo
     * after it returns, so the MIME type, suggested name and writer all follow the same mode.
     */
    private var pendingExportMode: ExportMode = ExportMode.COPY

    /**
     * Uri of the current file. applyColorCorrection does nothing while it is null, and every load
     * and export step starts from it.
     */
    private var selectedFileUri: Uri? = null
    /**
     * The three view handles are null until FileViewerScreen's factories create them. They are
     * replaced whenever Compose creates a new view, for example when segmentation is switched off
     * and the PhotoView re-enters composition.
     */
    private var photoView: PhotoView? = null
    private var pdfView: PdfRendererView? = null
    private var playerView: PlayerView? = null
    /**
     * Rebuilt for every video load. The previous instance is released first, both in
     * loadSelectedFile and in tryLoadIntoPlayer.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * Profile before the viewer toggle is applied. Its own enabled flag is overridden by
     * filterEnabled wherever it is used, through copy(enabled = ...).
     */
    private var filterProfile by mutableStateOf(FilterProfile.manualDefault(0L))
    /**
     * Viewer-level on/off switch. It is cleared whenever a simulation is chosen, because the two
     * overlays exclude each other.
     */
    private var filterEnabled by mutableStateOf(false)
    private var filterPresets by mutableStateOf<List<FilterPreset>>(emptyList())
    private var activePresetId by mutableStateOf<String?>(null)
    /**
     * Status line under the file name. While segmentation is on, the screen shows segmentStatus in
     * its place.
     */
    private var statusText: String by mutableStateOf("")
    private var filterLoadFailed by mutableStateOf(false)
    /**
     * Starts true, so the filter bar shows loading until the fetch started in onCreate reports
     * back. The retry action sets it again.
     */
    private var filterLoading by mutableStateOf(true)
    private var fileName by mutableStateOf("")
    private var fileSize by mutableStateOf("")
    private var unsupportedMessage by mutableStateOf("")
    /**
     * Drives both the screen layout and which view applyColorCorrection targets. It is set only by
     * loadSelectedFile, from the MIME type or the extension.
     */
    private var fileKind by mutableStateOf(FileKind.NONE)
    /**
     * Segmentation state. The fields from here to renderedSubject are cleared as a group by
     * resetSegmentation when a new image loads, and by onToggleSegment(false).
     */
    private var segmentEnabled by mutableStateOf(false)
    private var segmentBusy by mutableStateOf(false)
    private var segmentStatus by mutableStateOf("")
    private var subjects by mutableStateOf<List<CapturedSubject>>(emptyList())
    /**
     * Id of the picked subject in subjects, or null when none is picked. It is set only after that
     * subject's render finishes.
     */
    private var selectedSubjectId: Int? by mutableStateOf(null)
    /**
     * Bitmap that SubjectPickCanvas draws. It is the plain source until a subject is picked, then
     * the output of renderSubject. It is also the export bitmap while segmenting.
     */
    private var renderedSubject: Bitmap? by mutableStateOf(null)
    /** The subject's running render. A new render or pick cancels it, so its late result can't undo a later choice. */
    private var subjectRenderJob: Job? = null
    /**
     * Full-resolution decode of the current image, used for display, colour probing, segmentation
     * and whole-image export. It is replaced only when another image decodes successfully.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * One client for the activity's lifetime, closed in onDestroy.
     */
    internal val segmenter = SubjectSegmenterClient()
    /**
     * Probe result and its on-screen spot, 72dp above the finger. sampleProbe sets both together
     * and finger-up clears both; the crosshair is drawn only while the position is non-null.
     */
    private var imageProbeColor by mutableStateOf<CenterColor?>(null)
    private var imageProbePos by mutableStateOf<Offset?>(null)
    /**
     * Active colour-blindness simulation, or NONE. Picking one turns the filter and segmentation
     * off. Toggling the filter, choosing a preset or enabling segmentation resets it to NONE.
     */
    private var simulation by mutableStateOf(Daltonizer.Deficiency.NONE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before the first composition so the status line isn't blank. loadFilter then starts
        // the preset fetch, whose callbacks update the filter state that the screen reads.
        statusText = getString(R.string.file_initial_status)
        loadFilter()

        setContent {
            // Only a successful result that carries a data Uri replaces the current file.
            // Cancelling the picker leaves everything as it was.
            val pickLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == RESULT_OK) {
                    result.data?.data?.let { uri ->
                        selectedFileUri = uri
                        loadSelectedFile()
                    }
                }
            }

            // The chosen destination is written using the mode fixed in buildExportIntent.
            // Cancelling writes nothing.
            val exportLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == RESULT_OK) {
                    result.data?.data?.let { exportTo(it) }
                }
            }

            // The tour scaffold wraps the whole screen; the filter bar is marked as a tour target
            // further down.
            TourScaffold(PageTours.KEY_READER, PageTours.READER) {
                // Every argument is read from a state field, so any change recomposes this call.
                // While segmenting, the status line shows segmentStatus instead of statusText.
                FileViewerScreen(
                    fileName = fileName,
                    fileSize = fileSize,
                    fileKind = fileKind,
                    unsupportedMessage = unsupportedMessage,
                    profile = filterProfile,
                    filterEnabled = filterEnabled,
                    status = if (segmentEnabled) segmentStatus else statusText,
                    onBack = { finish() },
                    onSelectFile = { pickLauncher.launch(buildPickerIntent()) },
                    onExport = {
                        buildExportIntent()?.let {
                            // buildExportIntent returns null when no previewable file is open, and
                            // a toast is shown instead of the picker.
                            exportLauncher.launch(it)
                        } ?: Toast.makeText(this@FileViewerActivity, getString(R.string.export_no_file), Toast.LENGTH_SHORT).show()
                    },
                    onToggleFilter = {
                        simulation = Daltonizer.Deficiency.NONE
                        filterEnabled = it
                        applyColorCorrection()
                    },
                    onEditFilter = {
                        startActivity(Intent(this@FileViewerActivity, FilterActivity::class.java))
                    },
                    presets = filterPresets,
                    activeId = activePresetId,
                    onSelectPreset = ::selectPreset,
                    simulation = simulation,
                    onSelectSimulation = ::selectSimulation,
                    filterLoadFailed = filterLoadFailed,
                    filterLoading = filterLoading,
                    onRetryFilterLoad = {
                        filterLoading = true
                        filterLoadFailed = false
                        loadFilter()
                    },
                    onPhotoViewReady = {
                        photoView = it
                        setupColorProbe(it)
                        tryLoadIntoPhotoView()
                    },
                    onPdfViewReady = {
                        pdfView = it
                        tryLoadIntoPdfView()
                    },
                    onPlayerViewReady = {
                        playerView = it
                        tryLoadIntoPlayer()
                    },
                    segmentEnabled = segmentEnabled,
                    onToggleSegment = ::onToggleSegment,
                    subjects = subjects,
                    selectedSubjectId = selectedSubjectId,
                    renderedSubject = renderedSubject,
                    segmentBusy = segmentBusy,
                    segmentStatus = segmentStatus,
                    onPickSubject = ::pickSubject,
                    probeColor = imageProbeColor,
                    probePos = imageProbePos
                )
            }
        }
    }

    /**
     * Presets are re-fetched every time the activity comes to the foreground, including after the
     * FilterActivity started from the edit action closes. The current correction is then reapplied
     * to whichever view is showing.
     */
    override fun onResume() {
        super.onResume()
        loadFilter()
        applyColorCorrection()
    }

    /**
     * Success clears both flags and applies the collection. Failure only sets filterLoadFailed, so
     * the previous profile stays in effect.
     */
    private fun loadFilter() {
        FilterPresetRepository.fetch(this, object : FilterPresetRepository.LoadCallback {
            override fun onLoaded(collection: FilterCollection) {
                filterLoadFailed = false
                filterLoading = false
                applyCollection(collection)
            }

            override fun onError(message: String) {
                filterLoadFailed = true
                filterLoading = false
            }
        })
    }

    /**
     * Adopts the fetched presets and the active profile evaluated at the current time.
     * filterEnabled is taken from that profile, so a reload overrides the viewer toggle. The
     * result is then pushed to the view.
     */
    private fun applyCollection(collection: FilterCollection) {
        filterPresets = collection.presets
        activePresetId = collection.activeId
        filterProfile = collection.activeProfile(System.currentTimeMillis())
        filterEnabled = filterProfile.enabled
        applyColorCorrection()
    }

    /**
     * Unknown ids are ignored. The viewer's current on/off state is kept by passing filterEnabled
     * to toProfile. The choice is persisted with callbacks that do nothing, so a failed save
     * leaves only the in-memory selection.
     */
    internal fun selectPreset(presetId: String) {
        val preset = filterPresets.firstOrNull { it.id == presetId } ?: return
        simulation = Daltonizer.Deficiency.NONE
        activePresetId = presetId
        filterProfile = preset.toProfile(filterEnabled)
        applyColorCorrection()
        FilterPresetRepository.saveSelection(this, presetId, null, object : FilterPresetRepository.WriteCallback {
            override fun onSaved() {}

            override fun onError(message: String) {}
        })
    }

    /** Chooser limited to images, videos and PDFs. */
    private fun buildPickerIntent(): Intent {
        // ACTION_GET_CONTENT needs a type, so a wildcard is set and EXTRA_MIME_TYPES narrows it.
        // Any other type that still comes back is sorted into UNSUPPORTED by loadSelectedFile.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("image/*", "video/*", "application/pdf")
            )
        }
        return Intent.createChooser(intent, getString(R.string.file_picker_chooser))
    }

    /**
     * Bitmap to export for an image, or null when the original bytes should be copied as-is.
     */
    private fun captureExportBitmap(): Bitmap? {
        // Videos and PDFs never yield a bitmap; their own exporters filter them instead.
        if (fileKind != FileKind.IMAGE) return null
        // While segmenting, whatever the pick canvas shows is exported. Before a subject is picked
        // that is the plain source. Before segmentation finishes it is null, so the bytes are
        // copied.
        if (segmentEnabled) return renderedSubject
        return bakeWholeImageFilter()
    }

    /** Applies the current filter to the whole source image, or null when no filter applies. */
    private fun bakeWholeImageFilter(): Bitmap? {
        // Null when no image is decoded or the filter is off, and either case makes the export a
        // byte copy.
        val source = sourceBitmap ?: return null
        if (!filterEnabled) return null
        // The toggle was checked above, so the copy is forced on and the renderers always receive
        // an enabled profile.
        val p = filterProfile.copy(enabled = true)
        // The render-effect path is tried first. Otherwise the profile's paint is drawn onto an
        // ARGB_8888 bitmap of the same size. A null paint means the profile changes nothing, so
        // null is returned and the original is copied.
        if (FilterRenderEffect.canCorrectBitmap(p)) {
            return FilterRenderEffect.correctBitmap(source, p)
        }
        val paint = FilterApply.paintFor(p) ?: return null
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        return out
    }

    /** Effective profile honoring the viewer toggle (off → identity). */
    private fun exportProfile(): FilterProfile = filterProfile.copy(enabled = filterEnabled)

    /** True when a real (non-identity) filter is currently applied. */
    private fun hasLiveExportFilter(): Boolean {
        // A profile with only vibrance still counts as live even when paintFor returns null, so
        // such PDFs and videos go through the filtered exporters.
        if (!filterEnabled) return false
        val p = exportProfile()
        return FilterApply.paintFor(p) != null || FilterRenderEffect.hasVibrance(p)
    }

    /**
     * For images, a bitmap is exported when one can be captured, otherwise the file is copied;
     * capturing also stores the bitmap in pendingExportBitmap. PDFs and videos use their filtered
     * exporter only while a live filter is on. Example: a PDF with the toggle off gives COPY, and
     * with a real filter on gives PDF_FILTERED.
     */
    private fun resolveExportMode(): ExportMode {
        if (fileKind == FileKind.IMAGE) {
            pendingExportBitmap = captureExportBitmap()
            return if (pendingExportBitmap != null) ExportMode.BITMAP else ExportMode.COPY
        }
        val filtered = hasLiveExportFilter()
        return when {
            fileKind == FileKind.PDF && filtered -> ExportMode.PDF_FILTERED
            fileKind == FileKind.VIDEO && filtered -> ExportMode.VIDEO_FILTERED
            else -> ExportMode.COPY
        }
    }

    /**
     * Returns null for NONE and UNSUPPORTED, so onExport shows a toast. Otherwise it fixes
     * pendingExportMode and builds a create-document request whose MIME type and suggested name
     * follow that mode.
     */
    private fun buildExportIntent(): Intent? {
        val uri = selectedFileUri ?: return null
        if (fileKind == FileKind.NONE || fileKind == FileKind.UNSUPPORTED) return null
        pendingExportMode = resolveExportMode()
        val mime = when (pendingExportMode) {
            ExportMode.BITMAP -> "image/png"
            ExportMode.PDF_FILTERED -> "application/pdf"
            ExportMode.VIDEO_FILTERED -> "video/mp4"
            // A copy keeps the source's MIME type, falling back to a generic binary type when the
            // resolver reports none.
            ExportMode.COPY -> contentResolver.getType(uri) ?: "application/octet-stream"
        }
        return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            putExtra(Intent.EXTRA_TITLE, exportFileName(pendingExportMode))
        }
    }

    /** Output name; converting formats also swaps the extension. */
    private fun exportFileName(mode: ExportMode): String {
        // The whole name is passed as the fallback to substringBeforeLast, so names without a dot
        // stay intact. Examples: "photo.jpg" in BITMAP gives "photo.png"; "notes" gives
        // "notes.png"; ".png" has an empty base, so it becomes "export.png"; an empty name in COPY
        // gives "export".
        val base = fileName.substringBeforeLast('.', fileName).ifEmpty { "export" }
        return when (mode) {
            ExportMode.BITMAP -> "$base.png"
            // A filtered PDF stays a PDF, so it keeps the original name.
            ExportMode.PDF_FILTERED -> fileName.ifEmpty { "export.pdf" }
            ExportMode.VIDEO_FILTERED -> "$base.mp4"
            ExportMode.COPY -> fileName.ifEmpty { "export" }
        }
    }

    /**
     * Dispatches on the mode stored before the picker opened. Bitmaps and copies are written on
     * the main thread; PDF and video go through exportFilteredAsync.
     */
    private fun exportTo(destination: Uri) {
        when (pendingExportMode) {
            ExportMode.BITMAP, ExportMode.COPY -> exportInline(destination)
            ExportMode.PDF_FILTERED -> exportFilteredAsync(destination) { src ->
                PdfFilterExporter.export(this, src, destination, exportProfile())
            }
            ExportMode.VIDEO_FILTERED -> exportFilteredAsync(destination) { src ->
                val matrix = Daltonizer.buildCorrectionMatrix(
                    filterProfile.deficiency, filterProfile.severityFraction
                )
                // Alongside the deficiency matrix above, per-band hue, saturation and luminance
                // arrays come from the toggled profile, and both are passed to the video exporter.
                val (hueShift, satAdjust, lumAdjust) = FilterRenderEffect.bandChannelArrays(exportProfile())
                VideoFilterExporter.export(this, src, destination, matrix, hueShift, satAdjust, lumAdjust)
            }
        }
    }

    /**
     * written stays null when the output stream can't be opened. For a copy it also stays null
     * when there is no source or its input stream can't be opened. In those cases neither toast
     * appears.
     */
    private fun exportInline(destination: Uri) {
        val bitmap = pendingExportBitmap
        try {
            val written = contentResolver.openOutputStream(destination)?.use { out ->
                if (bitmap != null) {
                    // An image that can't be encoded is reported as a failed export.
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG encoding failed" }
                } else {
                    val src = selectedFileUri ?: return@use null
                    contentResolver.openInputStream(src)?.use { input -> input.copyTo(out) }
                }
            }
            // For a bitmap, written is the Unit returned from check, so a successful encode
            // counts. For a copy it is the byte count returned by copyTo.
            if (written != null) {
                Toast.makeText(
                    this,
                    getString(R.string.export_success, exportFileName(pendingExportMode)),
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            // Catches stream errors and the check failure above, whose message "PNG encoding
            // failed" then appears in the toast.
            Toast.makeText(
                this,
                getString(R.string.export_failed, e.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        } finally {
            // Cleared on every path, so the next export recaptures a bitmap from the current
            // state.
            pendingExportBitmap = null
        }
    }

    /** Runs a (slow) filtered export off the main thread, with a progress dialog. */
    private fun exportFilteredAsync(destination: Uri, work: (Uri) -> Boolean) {
        // Without a source there is nothing to export, and no dialog is shown.
        val src = selectedFileUri ?: return
        // The name is captured before launching, so the success toast names this export even if
        // pendingExportMode changes while it runs.
        val name = exportFileName(pendingExportMode)
        showExportDialog()
        lifecycleScope.launch {
            // A throwing exporter counts as a failed export, so the dialog is still dismissed.
            val ok = withContext(Dispatchers.IO) { runCatching { work(src) }.getOrDefault(false) }
            // Dismissed on both outcomes. The dialog is looked up again by its tag rather than
            // through a held reference.
            dismissExportDialog()
            if (ok) {
                Toast.makeText(
                    this@FileViewerActivity,
                    getString(R.string.export_success, name),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The failure toast carries no detail, since the exporters report only a Boolean.
                Toast.makeText(
                    this@FileViewerActivity,
                    getString(R.string.export_failed, ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showExportDialog() {
        // Any earlier dialog with the same tag is dismissed first, so at most one is showing.
        dismissExportDialog()
        LoadingWithTextDialog.newInstance()
            .setMessage(getString(R.string.export_in_progress))
            .show(supportFragmentManager, EXPORT_DIALOG_TAG)
    }

    private fun dismissExportDialog() {
        LoadingWithTextDialog.dismissByTag(supportFragmentManager, EXPORT_DIALOG_TAG)
    }

    /**
     * getFileInfo runs first so fileName is set for the extension fallback and the status
     * messages. The MIME type is checked first, and the name only when the MIME type doesn't
     * match. Example: "clip.MOV" with no MIME type is lowercased to "clip.mov", misses the image
     * pattern and is classified VIDEO.
     */
    private fun loadSelectedFile() {
        val uri = selectedFileUri ?: return
        // A video left playing stops when another file is opened.
        exoPlayer?.release()
        exoPlayer = null
        getFileInfo(uri)

        val mime = contentResolver.getType(uri)
        // Lowercasing with Locale.US keeps the extension match independent of the device language.
        val name = fileName.lowercase(Locale.US)

        when {
            mime?.startsWith("image/") == true || name.matches(Regex(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) -> {
                fileKind = FileKind.IMAGE
                // Only images are decoded here. Video and PDF just set the kind and try to load,
                // since their views may not exist until the next composition.
                loadImage()
            }
            mime?.startsWith("video/") == true || name.matches(Regex(".*\\.(mp4|avi|mov|mkv|webm|3gp)$")) -> {
                fileKind = FileKind.VIDEO
                tryLoadIntoPlayer()
            }
            mime == "application/pdf" || name.endsWith(".pdf") -> {
                fileKind = FileKind.PDF
                tryLoadIntoPdfView()
            }
            else -> {
                // Unsupported files keep their Uri, but buildExportIntent refuses them and the
                // body shows the explanation.
                fileKind = FileKind.UNSUPPORTED
                unsupportedMessage = unsupportedMessageFor(mime)
                statusText = getString(R.string.file_unsupported_status, fileName)
            }
        }
    }

    /** Picks the explanation for a known-but-unsupported document type. */
    private fun unsupportedMessageFor(mime: String?): String = when {
        // The substring checks run in this order. Example: "text/plain" falls through to the text
        // message. An OpenDocument text type contains "document" and is caught by the word branch
        // first.
        mime == null -> getString(R.string.file_unsupported_generic)
        mime.contains("excel") || mime.contains("spreadsheet") ->
            getString(R.string.file_unsupported_excel)
        mime.contains("powerpoint") || mime.contains("presentation") ->
            getString(R.string.file_unsupported_powerpoint)
        // After the two above: Office's spreadsheet and presentation types also contain "document".
        mime.contains("word") || mime.contains("document") ->
            getString(R.string.file_unsupported_word)
        mime.contains("text") -> getString(R.string.file_unsupported_text)
        else -> getString(R.string.file_unsupported_generic)
    }

    /**
     * Fills fileName and fileSize from the first row of the provider's query. When the query
     * returns null or a column is absent, the earlier value stays. Example: a SIZE of 1536 is
     * shown as "1.5 KB".
     */
    private fun getFileInfo(uri: Uri) {
        val cursor = contentResolver.query(uri, null, null, null, null) ?: return
        cursor.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    fileName = it.getString(nameIndex) ?: ""
                }
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex != -1) {
                    fileSize = formatFileSize(it.getLong(sizeIndex))
                }
            }
        }
    }

    /**
     * Decodes the whole stream at full resolution on the calling thread. A null decode result and
     * a thrown exception both leave the old sourceBitmap in place and only change the status.
     */
    private fun loadImage() {
        val uri = selectedFileUri ?: return
        try {
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                sourceBitmap = bitmap
                // Subjects from a previous image wouldn't match this one, so segmentation restarts
                // in the off state.
                resetSegmentation()
                statusText = getString(R.string.image_loaded, fileName)
                tryLoadIntoPhotoView()
            } else {
                statusText = getString(R.string.image_decode_failed)
            }
        } catch (e: Exception) {
            statusText = getString(R.string.image_load_error, e.message ?: "")
        }
    }

    /**
     * Replaces PhotoView's own touch handling with a listener that forwards to its attacher, so
     * zoom and pan keep working while a long press can take over the gesture. Every event goes to
     * the GestureDetector first, so the detector can time the long press from ACTION_DOWN.
     */
    private fun setupColorProbe(pv: PhotoView) {
        val attacher = pv.attacher
        // Shared by the detector callback and the touch listener. It is true from the long press
        // until the finger lifts.
        var probing = false
        val detector = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onLongPress(e: MotionEvent) {
                    // Probing runs only on an unfiltered, unsimulated image outside segmentation,
                    // so the sampled source pixels match what is on screen.
                    if (filterEnabled || simulation != Daltonizer.Deficiency.NONE) return
                    if (fileKind != FileKind.IMAGE || segmentEnabled) return
                    probing = true
                    sampleProbe(pv, e.x, e.y)
                }
            }
        )
        pv.setOnTouchListener { v, ev ->
            detector.onTouchEvent(ev)
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // While probing, moves resample the colour and are consumed, so the attacher
                    // doesn't pan the image under the finger.
                    if (probing) {
                        sampleProbe(pv, ev.x, ev.y)
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Lifting or cancelling ends the probe and clears both values, which removes
                    // the crosshair and the loupe.
                    if (probing) {
                        probing = false
                        imageProbeColor = null
                        imageProbePos = null
                        return@setOnTouchListener true
                    }
                }
            }
            // Other events during a probe are swallowed too. When no probe is running, the
            // attacher gets every event.
            if (probing) return@setOnTouchListener true
            attacher.onTouch(v, ev)
        }
    }

    /**
     * Maps a view point to a bitmap pixel through the attacher's display rectangle, which follows
     * zoom and pan. Example: with a display rect at left 0 and width 1080 over a 4000-pixel-wide
     * bitmap, viewX 540 maps to bx 2000. A point off the image is clamped to the nearest edge
     * pixel.
     */
    private fun sampleProbe(pv: PhotoView, viewX: Float, viewY: Float) {
        val bitmap = sourceBitmap ?: return
        val display = pv.attacher.displayRect ?: return
        // An empty or not-yet-laid-out rectangle would cause a division by zero below.
        if (display.width() <= 0f || display.height() <= 0f) return
        // Sample 72dp above the finger so the touch point stays visible.
        val sampleY = viewY - PROBE_FINGER_LIFT_DP * resources.displayMetrics.density
        val bx = ((viewX - display.left) / display.width() * bitmap.width)
            .toInt().coerceIn(0, bitmap.width - 1)
        val by = ((sampleY - display.top) / display.height() * bitmap.height)
            .toInt().coerceIn(0, bitmap.height - 1)
        val (r, g, b) = averageImagePatch(bitmap, bx, by)
        // When the profile holds a deficiency with non-zero severity, Daltonizer.simulate adds a
        // name for how the sampled colour looks under it. This reads the profile even though the
        // filter itself is off while probing.
        val simulatedName = if (hasCorrection()) {
            val (sr, sg, sb) = Daltonizer.simulate(
                filterProfile.deficiency, filterProfile.severityFraction, r, g, b
            )
            ColorNames.nearest(sr, sg, sb)
        } else null
        imageProbeColor = CenterColor(
            ColorNames.hex(r, g, b),
            AndroidColor.rgb(r, g, b),
            ColorNames.nearest(r, g, b),
            simulatedName
        )
        // The marker is placed at the lifted sample point, not under the finger.
        imageProbePos = Offset(viewX, sampleY)
    }

    /**
     * Averages a 5×5 block around the centre, skipping pixels outside the bitmap and ignoring
     * alpha. Example: at the corner (0, 0) only the 3×3 pixels inside are summed, so count is 9.
     * The sums are Long and the division truncates.
     */
    private fun averageImagePatch(bitmap: Bitmap, cx: Int, cy: Int): Triple<Int, Int, Int> {
        var rSum = 0L
        var gSum = 0L
        var bSum = 0L
        var count = 0
        for (y in (cy - 2)..(cy + 2)) {
            if (y !in 0..<bitmap.height) continue
            for (x in (cx - 2)..(cx + 2)) {
                if (x !in 0..<bitmap.width) continue
                val px = bitmap.getPixel(x, y)
                rSum += AndroidColor.red(px)
                gSum += AndroidColor.green(px)
                bSum += AndroidColor.blue(px)
                count++
            }
        }
        // Reached only for a bitmap with no pixels, since sampleProbe clamps the centre inside the
        // bitmap.
        if (count == 0) return Triple(0, 0, 0)
        return Triple((rSum / count).toInt(), (gSum / count).toInt(), (bSum / count).toInt())
    }

    /**
     * Runs both after the decode and when the PhotoView is created. Whichever happens second finds
     * both the view and the bitmap, shows the image and applies the current correction.
     */
    private fun tryLoadIntoPhotoView() {
        if (fileKind == FileKind.IMAGE) {
            val view = photoView ?: return
            val bitmap = sourceBitmap ?: return
            view.setImageBitmap(bitmap)
            applyColorCorrection()
        }
    }

    /**
     * Returns all segmentation state to off and empty. Used when a new image loads.
     */
    private fun resetSegmentation() {
        segmentEnabled = false
        segmentBusy = false
        segmentStatus = ""
        subjects = emptyList()
        selectedSubjectId = null
        renderedSubject = null
    }

    /**
     * Enabling clears any simulation and starts segmentation. Disabling cancels a pending subject
     * render and clears every result, so the PhotoView comes back. Without a decoded image,
     * startSegmentation does nothing and the switch stays on with an empty status.
     */
    internal fun onToggleSegment(enabled: Boolean) {
        segmentEnabled = enabled
        if (enabled) simulation = Daltonizer.Deficiency.NONE
        if (!enabled) {
            subjectRenderJob?.cancel()
            subjects = emptyList()
            selectedSubjectId = null
            renderedSubject = null
            segmentBusy = false
            segmentStatus = ""
            return
        }
        startSegmentation()
    }

    /**
     * Makes sure the segmentation module is installed, reporting each state on the status line,
     * then segments the bitmap captured here. Callbacks are moved to the UI thread and dropped
     * once segmentation is switched off, so a late install result can't restart it.
     */
    private fun startSegmentation() {
        val source = sourceBitmap ?: return
        segmentBusy = true
        segmentStatus = getString(R.string.segment_checking)
        segmenter.ensureInstalled(applicationContext) { state ->
            runOnUiThread {
                if (!segmentEnabled) return@runOnUiThread
                when (state) {
                    is SubjectSegmenterClient.InstallState.Checking ->
                        segmentStatus = getString(R.string.segment_checking)
                    is SubjectSegmenterClient.InstallState.Installing ->
                        segmentStatus = getString(R.string.segment_installing, state.progressPercent)
                    is SubjectSegmenterClient.InstallState.Failed -> {
                        segmentBusy = false
                        segmentStatus = getString(R.string.segment_failed, state.message)
                    }
                    is SubjectSegmenterClient.InstallState.Ready -> runSegment(source)
                }
            }
        }
    }

    /**
     * Segments on the Default dispatcher and checks segmentEnabled again when it returns, so
     * switching off mid-run discards the result.
     */
    private fun runSegment(source: Bitmap) {
        segmentBusy = true
        segmentStatus = getString(R.string.segment_running)
        lifecycleScope.launch {
            // A failed segmentation gives null.
            val result = withContext(Dispatchers.Default) {
                runCatching { segmenter.segment(source) }.getOrNull()
            }
            if (!segmentEnabled) return@launch
            segmentBusy = false
            if (result == null) {
                segmentStatus = getString(R.string.segment_failed, "")
                subjects = emptyList()
                return@launch
            }
            // A fresh result clears any old pick and shows the unfiltered source. With no subjects
            // the screen falls back to the status text, because the pick canvas needs a non-empty
            // list.
            subjects = result
            selectedSubjectId = null
            renderedSubject = source
            segmentStatus = if (result.isEmpty()) getString(R.string.segment_none)
            else getString(R.string.segment_pick)
        }
    }

    /**
     * Coordinates come from SubjectPickCanvas and are resolved against subjects by SubjectHit.at.
     * A tap that hits nothing clears the pick at once. A hit starts a new render after cancelling
     * any running one; selection, image and status then change together when the render finishes.
     */
    internal fun pickSubject(photoX: Int, photoY: Int) {
        val source = sourceBitmap ?: return
        subjectRenderJob?.cancel()
        val subject = SubjectHit.at(subjects, photoX, photoY)
        if (subject == null) {
            selectedSubjectId = null
            renderedSubject = source
            segmentStatus = getString(R.string.segment_pick)
            return
        }
        subjectRenderJob = lifecycleScope.launch {
            val rendered = withContext(Dispatchers.Default) { renderSubject(source, subject) }
            selectedSubjectId = subject.id
            renderedSubject = rendered
            segmentStatus = subjectStatus()
        }
    }

    /**
     * Called from applyColorCorrection while segmenting. It redraws the current pick with the
     * current filter settings, or shows the plain source when nothing is picked.
     */
    private fun rerenderSelectedSubject() {
        val source = sourceBitmap ?: return
        subjectRenderJob?.cancel()
        val subject = subjects.firstOrNull { it.id == selectedSubjectId } ?: run {
            renderedSubject = source
            return
        }
        subjectRenderJob = lifecycleScope.launch {
            val rendered = withContext(Dispatchers.Default) { renderSubject(source, subject) }
            renderedSubject = rendered
            segmentStatus = subjectStatus()
        }
    }

    /**
     * Called off the main thread by both render coroutines. Returns the source unchanged when the
     * filter is off or when there is neither a deficiency correction nor a bitmap correction to
     * apply. Otherwise DaltonizeCompositor renders the subject with the profile forced on.
     */
    internal fun renderSubject(source: Bitmap, subject: CapturedSubject): Bitmap {
        if (!filterEnabled) return source
        val p = filterProfile.copy(enabled = true)
        if (!hasCorrection() && !FilterRenderEffect.canCorrectBitmap(p)) return source
        return DaltonizeCompositor.apply(source, subject, p)
    }

    /**
     * Both parts are needed: a deficiency with severity 0 counts as no correction.
     */
    private fun hasCorrection(): Boolean =
        filterProfile.deficiency != Daltonizer.Deficiency.NONE &&
            filterProfile.severityFraction > 0f

    /**
     * Checks run in a fixed order: no pick, then no correction in the profile, then the toggle. So
     * a profile without a correction reports that even when the toggle is on.
     */
    private fun subjectStatus(): String {
        if (selectedSubjectId == null) return getString(R.string.segment_pick)
        if (!hasCorrection()) return getString(R.string.segment_no_filter)
        return if (filterEnabled) {
            getString(R.string.segment_recolored, FilterApply.summary(filterProfile))
        } else getString(R.string.segment_filter_off)
    }

    /**
     * Needs the PDF kind, a Uri and a created view. Like the image path, it runs both on file
     * selection and on view creation.
     */
    private fun tryLoadIntoPdfView() {
        if (fileKind != FileKind.PDF) return
        val uri = selectedFileUri ?: return
        val pv = pdfView ?: return

        statusText = getString(R.string.pdf_loading, fileName)

        // The listener is installed before initWithUri so the outcome handed over below reaches
        // it.
        pv.statusListener = object : PdfRendererView.StatusCallBack {
            override fun onPdfLoadStart() {
                statusText = getString(R.string.pdf_loading, fileName)
            }

            override fun onPdfLoadProgress(progress: Int, downloadedBytes: Long, totalBytes: Long?) {
                statusText = getString(R.string.pdf_loading_progress, progress)
            }

            override fun onPdfLoadSuccess(absolutePath: String) {
                statusText = getString(R.string.pdf_loaded, fileName)
                // Correction is reapplied once loading succeeds.
                applyColorCorrection()
            }

            override fun onError(error: Throwable) {
                statusText = getString(R.string.pdf_load_error, error.message ?: "")
                Toast.makeText(
                    this@FileViewerActivity,
                    getString(R.string.pdf_load_failed_toast),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onPageChanged(currentPage: Int, totalPage: Int) {}
        }

        // The viewer reports to its listener only for URLs, so a URI's outcome is handed to it here.
        runCatching { pv.initWithUri(uri) }
            .onSuccess { pv.statusListener?.onPdfLoadSuccess(uri.toString()) }
            .onFailure { pv.statusListener?.onError(it) }
    }

    /**
     * Builds a fresh player for each load and attaches it to the view before preparing.
     */
    private fun tryLoadIntoPlayer() {
        if (fileKind != FileKind.VIDEO) return
        val uri = selectedFileUri ?: return
        val pv = playerView ?: return

        // Releases any player from an earlier call, such as when the view is recreated.
        exoPlayer?.release()
        val player = ExoPlayer.Builder(this).build()
        exoPlayer = player

        pv.player = player

        player.setMediaItem(MediaItem.fromUri(uri))
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> statusText = getString(R.string.video_buffering)
                    Player.STATE_READY -> {
                        statusText = getString(R.string.video_ready, fileName)
                        val dur = player.duration
                        // substringBefore strips any duration added by an earlier READY, so
                        // repeated READY states don't append it twice. Example: "12.3 MB" and
                        // 95,000 ms give "12.3 MB • 1:35". An unknown duration is negative and
                        // skipped.
                        if (dur > 0) fileSize = "${fileSize.substringBefore(" • ")} • ${formatDuration(dur)}"
                        // Posted to the view's queue rather than called directly, so the
                        // TextureView is looked up when the post runs.
                        pv.post { applyColorCorrection() }
                    }
                    Player.STATE_ENDED -> statusText = getString(R.string.video_completed)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                statusText = getString(R.string.video_error, error.message ?: "")
            }
        })
        player.prepare()
        // Playback starts as soon as the player is ready.
        player.playWhenReady = true
        statusText = getString(R.string.video_loading, fileName)
    }

    /**
     * Choosing the active simulation again switches it off. Turning one on also turns off the
     * filter and segmentation, so only one overlay is shown at a time.
     */
    internal fun selectSimulation(deficiency: Daltonizer.Deficiency) {
        simulation = if (simulation == deficiency) Daltonizer.Deficiency.NONE else deficiency
        if (simulation != Daltonizer.Deficiency.NONE) {
            filterEnabled = false
            if (segmentEnabled) onToggleSegment(false)
        }
        applyColorCorrection()
    }

    /**
     * For video the filter goes on the player's TextureView. The result is null when the surface
     * is another view type or no view exists.
     */
    private fun activeFilterView(): View? = when (fileKind) {
        FileKind.IMAGE -> photoView
        FileKind.PDF -> pdfView
        FileKind.VIDEO -> playerView?.videoSurfaceView as? TextureView
        else -> null
    }

    /**
     * A simulation takes precedence over everything. Next, segmentation hands off to the subject
     * render. Otherwise the plain profile is applied to the view for the current kind. Nothing
     * happens until a file has been chosen.
     */
    private fun applyColorCorrection() {
        if (selectedFileUri == null) return

        if (simulation != Daltonizer.Deficiency.NONE) {
            FilterApply.applySimulation(activeFilterView(), simulation)
            statusText = "Simulating ${FilterApply.deficiencyLabel(simulation)} vision"
            return
        }

        if (fileKind == FileKind.IMAGE && segmentEnabled) {
            rerenderSelectedSubject()
            return
        }

        val active = filterProfile.copy(enabled = filterEnabled)
        // Used only for the status text: a null paint means the profile changes nothing, so the
        // normal-mode message is shown.
        val enabled = FilterApply.paintFor(active) != null

        when (fileKind) {
            FileKind.IMAGE -> {
                FilterApply.apply(photoView, active)
                statusText = if (enabled) FilterApply.summary(active) else getString(R.string.generic_normal_mode)
            }
            FileKind.PDF -> {
                FilterApply.apply(pdfView, active)
                statusText = if (enabled) FilterApply.summary(active) else getString(R.string.generic_normal_mode)
            }
            FileKind.VIDEO -> {
                // If the surface isn't a TextureView, the filter and status are left as they are.
                val textureView = playerView?.videoSurfaceView as? TextureView ?: return
                FilterApply.apply(textureView, active, true)
                statusText = if (enabled) FilterApply.summary(active) else getString(R.string.video_normal_mode)
            }
            else -> {}
        }
    }

    /**
     * Example: 3,725,000 ms is 3725 s or 62 min, so hr is 1, m is 2, sec is 5, giving "1:02:05".
     * 95,000 ms gives "1:35". Partial seconds are dropped.
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSec = durationMs / 1000
        val min = totalSec / 60
        val hr = min / 60
        val sec = totalSec % 60
        val m = min % 60
        return if (hr > 0) String.format(Locale.US, "%d:%02d:%02d", hr, m, sec)
        else String.format(Locale.US, "%d:%02d", m, sec)
    }

    /**
     * Picks the largest power of 1024 not above the size. Example: 1536 bytes gives a log ratio of
     * 1.06, so exp is 1, the unit is K and the text is "1.5 KB". 5,000,000 bytes gives exp 2 and
     * "4.8 MB".
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val size = bytes.toDouble()
        val exp = (Math.log(size) / Math.log(1024.0)).toInt()
        val unit = "KMGTPE"[exp - 1].toString()
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024.0, exp.toDouble()), unit)
    }

    /**
     * Pauses rather than releases, so the player and its position are kept.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.pause()
    }

    /**
     * Releases the player and closes the segmenter client. Coroutines in lifecycleScope are
     * cancelled with the lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer?.release()
        exoPlayer = null
        segmenter.close()
    }

    /**
     * BITMAP writes pendingExportBitmap as PNG and COPY streams the original bytes. The two
     * filtered modes run their exporters in the background.
     */
    private enum class ExportMode { BITMAP, PDF_FILTERED, VIDEO_FILTERED, COPY }
}

/**
 * Tag that the progress dialog is shown and dismissed by.
 */
private const val EXPORT_DIALOG_TAG = "export_dialog"
/**
 * Vertical offset in dp between the finger and the sampled point; sampleProbe multiplies it by the
 * display density.
 */
private const val PROBE_FINGER_LIFT_DP = 72f
private val Brand = AppTheme.brand

/**
 * Stateless screen: every value comes from the activity and every action goes back through a
 * callback. The file body switches on fileKind and creates platform views through AndroidView,
 * whose factories report each new view back.
 */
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
                // Export is offered only for the kinds the activity can export.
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

            // The name and status block appears only once the file has a name.
            if (fileName.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(fileName, color = AppTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(status, color = AppTheme.textSecondary, fontSize = 12.sp)
                }
            }
            if (fileSize.isNotEmpty()) {
                Text(
                    fileSize,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    color = AppTheme.textSecondary,
                    fontSize = 11.sp
                )
            }

            // Fills the space left between the info lines and the filter bar.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFEFEFEF))) {
                when (fileKind) {
                    FileKind.IMAGE -> Box(Modifier.fillMaxSize()) {
                        if (segmentEnabled) {
                            // Subject picking replaces the plain image while segmentation is on
                            if (renderedSubject != null && subjects.isNotEmpty()) {
                                SubjectPickCanvas(
                                    renderedSubject.width,
                                    renderedSubject.height,
                                    renderedSubject,
                                    subjects,
                                    selectedSubjectId,
                                    onPickSubject
                                )
                            } else {
                                // Shown while segmentation is busy, has failed, or found no
                                // subjects.
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    if (segmentBusy) {
                                        CircularProgressIndicator(color = Brand)
                                        Spacer(Modifier.height(12.dp))
                                    }
                                    Text(segmentStatus, color = AppTheme.textSecondary, fontSize = 13.sp)
                                }
                            }
                        } else {
                            // Measured size of the PhotoView, handed to the loupe as the available
                            // width.
                            var viewSize by remember { mutableStateOf(IntSize.Zero) }
                            // The factory runs each time this branch enters composition, so
                            // switching segmentation off creates a new PhotoView. onPhotoViewReady
                            // then rebinds the probe and reloads the bitmap into it.
                            AndroidView(
                                factory = { ctx -> PhotoView(ctx).also { onPhotoViewReady(it) } },
                                modifier = Modifier.fillMaxSize().onSizeChanged { viewSize = it }
                            )
                            // The crosshair and loupe are drawn over the PhotoView in the same
                            // Box. The loupe needs a sampled colour; the crosshair needs only a
                            // position.
                            if (probePos != null) {
                                ColorProbeCrosshair(probePos, probeColor?.let { Color(it.argb) })
                                if (probeColor != null) {
                                    ColorProbeLoupe(probeColor, probePos, viewSize.width)
                                }
                            }
                        }
                    }

                    FileKind.PDF -> AndroidView(
                        factory = { ctx -> PdfRendererView(ctx).also { onPdfViewReady(it) } },
                        modifier = Modifier.fillMaxSize()
                    )

                    // The PlayerView comes from a layout inflated without a parent, then is
                    // reported back so tryLoadIntoPlayer can attach a player.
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
                        Text(unsupportedMessage, color = AppTheme.textSecondary, fontSize = 13.sp)
                    }

                    // Empty state, with a second entry point to the file picker.
                    FileKind.NONE -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(stringResource(R.string.file_no_selection), color = AppTheme.textSecondary, fontSize = 14.sp)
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

            // The subject switch is offered only for images. Segmentation and simulation state are
            // passed in so the bar reflects them.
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
                allowSubject = fileKind == FileKind.IMAGE,
                subjectActive = segmentEnabled,
                onToggleSubject = onToggleSegment,
                simulation = simulation,
                onSelectSimulation = onSelectSimulation,
                modifier = Modifier.tourTarget(PageTours.TARGET_FILTER_BAR)
            )
        }
    }
}
