package com.team.visuall2

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.database.MatrixCursor
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.State
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.github.chrisbanes.photoview.PhotoView
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.capture.DaltonizeCompositor
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.BandHsl
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect
import com.team.visuall2.filter.FilterSource
import com.team.visuall2.util.ColorNames
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourPrefs
import com.team.visuall2.util.export.VideoFilterExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** What a document picker hands over: content://picked/<name>, with its name, size and the type set in [types]. */
class Picked : ContentProvider() {
    /**
     * Shared by every Picked instance in the process. Entries stay until overwritten, and a name
     * with no entry reports a null type.
     */
    companion object { val types = mutableMapOf<String, String?>() }
    /**
     * The URI's last segment names a file in the cache directory; ReaderTest writes that file
     * before handing the URI over.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = types[uri.lastPathSegment!!]
    /**
     * Answers only name and size, whatever projection or selection is asked for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * parseMode turns the caller's mode string into descriptor flags, so the same provider serves
     * reads and writes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** A light picture with a big green block in the middle and a small red square near its corner. */
private val readerPhoto: Bitmap = Bitmap.createBitmap(IntArray(60 * 40) {
    // Pixels run row by row over 60 columns: index 123 is x = 123 % 60 = 3, y = 123 / 60 = 2.
    val x = it % 60
    val y = it / 60
    when {
        // The green block covers columns 10–49 and rows 8–31, so (30, 20), the point the tests aim
        // at, is inside it.
        x in 10..49 && y in 8..31 -> Color.rgb(40, 160, 60)
        // The red square covers columns and rows 2–5, so (3, 3) lies in it.
        x in 2..5 && y in 2..5 -> Color.rgb(200, 40, 40)
        else -> Color.rgb(238, 238, 238)
    }
}, 60, 40, Bitmap.Config.ARGB_8888)

/** A 4×2 video of two frames in NV12 (Y, then UV pairs): a red one and a green one. */
private fun registerVideo(uri: Uri) {
    // Each frame is 12 bytes: 8 luma samples for the 4×2 pixels, then one U, V pair for each 2×2
    // block, two pairs in all.
    val frames = byteArrayOf(82, 82, 82, 82, 82, 82, 82, 82, 90, -16, 90, -16) +
        byteArrayOf(-111, -111, -111, -111, -111, -111, -111, -111, 54, 34, 54, 34)
    // The format declares 4×2 semi-planar YUV 420, matching the frame layout above.
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 2).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
    }
    // Binds the track to this URI, so an extractor opened on it yields these frames.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context(), uri, null), format, frames)
    // Codecs here pass frames through unchanged, one frame per buffer.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(12, 12) { input, output -> output.put(input) })
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(12, 12) { input, output -> output.put(input) })
}

/** The colour of a Y, U, V sample (BT.601 video range). */
private fun rgbOf(luma: Int, u: Int, v: Int): Int {
    // Video range puts black at luma 16; 1.164 ≈ 255/219 stretches 16–235 to the full 0–255.
    val y = 1.164f * (luma - 16)
    // Each channel is truncated toward zero and clamped to 0..255, so out-of-gamut samples
    // saturate instead of wrapping.
    return Color.rgb((y + 1.596f * (v - 128)).toInt().coerceIn(0, 255), (y - 0.813f * (v - 128) - 0.391f * (u - 128)).toInt().coerceIn(0, 255), (y + 2.018f * (u - 128)).toInt().coerceIn(0, 255))
}

/** The clip's red and green frames. */
private val videoColours = listOf(rgbOf(82, 90, 240), rgbOf(145, 54, 34))

/** The colours of the two I420 4×2 frames [written] holds. */
private fun framesWritten(written: ByteArray): List<Int> = (0..1).map { frame ->
    fun at(i: Int) = written[frame * 12 + i].toInt() and 0xFF
    // I420 stores all 8 luma bytes, then 2 U bytes, then 2 V bytes, so bytes 0, 8 and 10 of each
    // 12-byte frame are the first pixel's Y, U and V.
    rgbOf(at(0), at(8), at(10))
}

/** [colour] as the screen shows it through [profile]'s correction (Robolectric does not run the band shader). */
private fun onScreen(colour: Int, profile: FilterProfile): Int {
    // Draws one pixel through paintFor's colour filter onto a blank bitmap; with a null paint the
    // colour comes through unchanged.
    val one = Bitmap.createBitmap(intArrayOf(colour), 1, 1, Bitmap.Config.ARGB_8888)
    val out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    Canvas(out).drawBitmap(one, 0f, 0f, FilterApply.paintFor(profile))
    return out.getPixel(0, 0)
}

/**
 * Checks each channel within 6 levels to absorb YUV rounding. Alpha is ignored, and a failure
 * shows both colours as hex.
 */
private fun assertNear(expected: Int, actual: Int, tolerance: Int = 6) = assertTrue(
    "#%06X vs #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF),
    listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= tolerance },
)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    // Unlike the filter tests, this matches substrings, so a label with text around it still
    // counts.
    private fun shows(text: String) = idleUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // Checks at once, without waiting.
    private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    // Depth-first search of the view tree, root included, returning the first view of the given
    // type.
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

    /** Opens [name] ([bytes], reported as [type]) through the Activity's own picker result. */
    private fun open(scenario: ActivityScenario<FileViewerActivity>, name: String, bytes: ByteArray, type: String?): Uri {
        File(context().cacheDir, name).writeBytes(bytes)
        Picked.types[name] = type
        val uri = Uri.parse("content://picked/$name")
        compose.onNodeWithText("Open").performClick()
        // Whatever Intent the Open tap started for a result gets this URI as its answer.
        scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        // The file's name appearing shows the reader took the result.
        shows(name)
        return uri
    }

    /** Taps Export, answers the save picker with a new file and returns the picker's request and the file. */
    private fun export(scenario: ActivityScenario<FileViewerActivity>, name: String): Pair<Intent, File> {
        tap("Export")
        // The destination exists and starts empty, so any size check afterwards counts only what
        // the export wrote.
        val file = File(context().cacheDir, "out-$name").apply { writeBytes(ByteArray(0)) }
        var request: Intent? = null
        scenario.onActivity { shadowOf(it).apply {
            request = nextStartedActivityForResult.intent
            receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } }
        return request!! to file
    }

    // Holds the finger for one second of main-looper time, past the long-press timeout. It runs
    // then while the finger is still down and lifts afterwards.
    private fun longPress(view: View, x: Float, y: Float, then: () -> Unit) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        then()
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test fun fromHomeOpenFilterSimulateProbeRecolourAndExportEachKind() {
        signIn()
        listOf(PageTours.KEY_HOME, PageTours.KEY_READER).forEach { TourPrefs.markSeen(context(), it) }
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        startMlKit()
        // Stopping the server before launch makes the reader's filter load fail, which leads to
        // Retry.
        backend.stop()
        val reader = ActivityScenario.launch(HomeActivity::class.java).use { home ->
            shows("Reader")
            compose.onNodeWithText("Reader").performScrollTo().performClick()
            var next: Intent? = null
            home.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }
        assertEquals(FileViewerActivity::class.java.name, reader.component?.className)
        ActivityScenario.launch<FileViewerActivity>(reader).use { scenario ->
            shows("Couldn't load your filter.")
            backend.start()
            val preset = presetCall { FilterPresetRepository.create(context(), draft("Greens"), it) } as FilterPreset
            // Makes Greens the selected preset on the server before Retry.
            writeCall { FilterPresetRepository.saveSelection(context(), preset.id, false, it) }
            tap("Retry")
            shows("Greens · Deutan · 70%")

            // A bare header is not a readable PDF: the reader shows an error and a toast but stays
            // open.
            open(scenario, "paper.pdf", "%PDF-1.4\n".toByteArray(), "application/pdf")
            shows("Could not load the PDF")
            idleUntil { ShadowToast.getTextOfLatestToast() == "Failed to open the PDF" }
            scenario.onActivity { assertFalse(it.isFinishing) }

            val png = java.io.ByteArrayOutputStream().also { readerPhoto.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            open(scenario, "photo.png", png, "image/png")
            // The size line reports the byte count of the PNG handed over.
            shows("${png.size} B")
            var photoView: PhotoView? = null
            scenario.onActivity { photoView = it.window.decorView.find(PhotoView::class.java) }
            val view = photoView!!
            // displayRect is where PhotoView drew the bitmap, so bitmap coordinates scale linearly
            // into it.
            val rect = view.attacher.displayRect!!
            // The probe samples 72dp above the finger: here the green block's middle.
            val fingerX = rect.left + rect.width() * 30.5f / 60
            val fingerY = rect.top + rect.height() * 20.5f / 40 + 72 * context().resources.displayMetrics.density
            // The probe label is the colour's nearest name and its hex; #28A03C is rgb(40, 160,
            // 60).
            val probe = "${ColorNames.nearest(40, 160, 60)}  ·  #28A03C"

            tap("Whole screen")
            shows("Deutan correction · 70%")
            // Whole-screen filtering renders the picture on a hardware layer; Off returns it to no
            // layer.
            assertEquals(View.LAYER_TYPE_HARDWARE, view.layerType)
            // While a correction or a simulation is on, the raw-colour probe label does not
            // appear.
            longPress(view, fingerX, fingerY) { assertTrue(gone(probe)) }
            tap("Greens · Deutan · 70%")
            tap("Simulate Protan (Red-Blind)")
            shows("Simulating Protan vision")
            longPress(view, fingerX, fingerY) { assertTrue(gone(probe)) }
            tap("Off")
            shows("Normal mode (no filter)")
            assertEquals(View.LAYER_TYPE_NONE, view.layerType)
            // With the filter off, the probe shows the raw colour and what a deutan viewer at 70%
            // would see, named from Daltonizer.simulate.
            val (sr, sg, sb) = Daltonizer.simulate(Daltonizer.Deficiency.DEUTAN, 0.7f, 40, 160, 60)
            longPress(view, fingerX, fingerY) {
                shows(probe)
                shows("You see: ${ColorNames.nearest(sr, sg, sb)}")
            }
            // Lifting the finger hides the probe.
            idleUntil { gone(probe) }

            tap("Whole screen")
            tap("Subject only")
            shows("Tap a subject to recolour it")
            // The picture fills the width between the size line and the filter bar: its middle is the green block.
            val top = compose.onNodeWithText("${png.size} B").fetchSemanticsNode().boundsInRoot.bottom
            val bottom = compose.onNodeWithText("Greens · Deutan · 70%").fetchSemanticsNode().boundsInRoot.top
            // Clicking mid-way between the size line and the filter bar, at the screen's centre,
            // picks the green block as the subject.
            compose.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(centerX, (top + bottom) / 2)) }
            shows("Subject recoloured: Deutan correction · 70%")
            // Exports the photo with its subject recoloured; the PNG type and original name are
            // asked for.
            val (request, written) = export(scenario, "photo.png")
            assertEquals("image/png" to "photo.png", request.type to request.getStringExtra(Intent.EXTRA_TITLE))
            idleUntil { ShadowToast.getTextOfLatestToast() == "Exported photo.png" }
            val out = BitmapFactory.decodeFile(written.path)
            val profile = preset.toProfile(true)
            val corrected = DaltonizeCompositor.applyWhole(readerPhoto, profile)
            // Only the subject changes. (30, 20) matches applyWhole's corrected picture, while the
            // red square at (3, 3) and the background at (55, 35) keep their original pixels.
            for ((x, y) in listOf(30 to 20, 3 to 3, 55 to 35)) {
                val expected = if (x == 30) corrected else readerPhoto
                assertEquals("($x, $y)", expected.getPixel(x, y), out.getPixel(x, y))
            }
            // Subject only is left before the tapped subject's render ends: no recoloured subject comes back.
            scenario.onActivity { it.pickSubject(30, 20); it.onToggleSegment(false) }
            // The real sleep lets the background render finish, and idle then runs whatever it
            // posted to the main thread.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            // renderedSubject, read through its delegate field, must still be empty.
            scenario.onActivity { assertNull((FileViewerActivity::class.java.getDeclaredField("renderedSubject\$delegate").apply { isAccessible = true }.get(it) as State<*>).value) }

            val clip = Uri.parse("content://picked/clip.mov")
            registerVideo(clip)
            // Playback and export of this URI use the extractor track registered for it.
            open(scenario, "clip.mov", ByteArray(24), "video/quicktime")
            // The player is playing the picked URI itself.
            scenario.onActivity { assertEquals(clip, it.window.decorView.find(PlayerView::class.java)!!.player!!.currentMediaItem!!.localConfiguration!!.uri) }
            val (videoRequest, video) = export(scenario, "clip.mov")
            assertEquals("video/mp4" to "clip.mp4", videoRequest.type to videoRequest.getStringExtra(Intent.EXTRA_TITLE))
            idleUntil { ShadowToast.getTextOfLatestToast() == "Exported clip.mp4" }
            // 24 bytes is two 12-byte frames, each passed through the codecs unchanged in size.
            assertEquals(24, video.length())
            // Each exported frame must match the source colour drawn through the correction paint,
            // within tolerance.
            framesWritten(video.readBytes()).forEachIndexed { i, frame -> assertNear(onScreen(videoColours[i], profile), frame) }

            open(scenario, "report.docx", ByteArray(10), "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            shows("This file can't be previewed")
            shows("Word documents are not supported.")
            // Unsupported files offer no Export.
            assertTrue(gone("Export"))
        }
    }

    @Test fun theFileKindComesFromTheTypeThenTheNameAndSetsTheExportsNameAndFormat() {
        signIn()
        TourPrefs.markSeen(context(), PageTours.KEY_READER)
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        val preset = presetCall { FilterPresetRepository.create(context(), draft(), it) } as FilterPreset
        writeCall { FilterPresetRepository.saveSelection(context(), preset.id, true, it) }
        ActivityScenario.launch(FileViewerActivity::class.java).use { scenario ->
            fun exports(name: String, type: String?, bytes: ByteArray = ByteArray(8)): Pair<String?, String?> {
                open(scenario, name, bytes, type)
                return export(scenario, name).first.let { it.type to it.getStringExtra(Intent.EXTRA_TITLE) }
            }
            val png = java.io.ByteArrayOutputStream().also { readerPhoto.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            // With the filter on: an image is baked into a PNG, a video becomes an MP4.
            open(scenario, "scan.bin", png, "image/png")
            shows("Deutan correction · 70%")
            assertEquals("image/png" to "scan.png", export(scenario, "scan.bin").first.let { it.type to it.getStringExtra(Intent.EXTRA_TITLE) })
            // With no type, the .JPG extension, in either case, marks the file as an image, and
            // the export is still a PNG.
            assertEquals("image/png" to "holiday.png", exports("holiday.JPG", null, png))
            // A video without a size makes the exporter throw: the export fails and its progress dialog goes.
            val sizeless = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(context(), Uri.parse("content://picked/clip.webm"), null), sizeless, ByteArray(0))
            assertEquals("video/mp4" to "clip.mp4", exports("clip.webm", null))
            // The request still named clip.mp4; the failure shows only in the toast.
            idleUntil { ShadowToast.getTextOfLatestToast() == "Export failed. " }
            var player: androidx.media3.common.Player? = null
            scenario.onActivity {
                // The progress dialog tagged export_dialog is dismissed after the failure.
                assertNull(it.supportFragmentManager.findFragmentByTag("export_dialog"))
                // The player is kept so the test can later check that it was released.
                player = it.window.decorView.find(PlayerView::class.java)!!.player
            }
            // Without it, each is copied as it is, under its own name and type.
            tap("Off")
            assertEquals("application/octet-stream" to "clip.webm", exports("clip.webm", null))
            assertEquals("image/png" to "photo.png", exports("photo.png", "image/png", png))
            // Opening the next file released the video's ExoPlayer.
            assertTrue((player as androidx.media3.exoplayer.ExoPlayer).isReleased)
            // Each unsupported kind shows its own message and hides Export. README has neither a
            // type nor an extension, so it gets the generic message.
            for ((name, type, message) in listOf(
                Triple("report.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Word documents are not"),
                Triple("sheet.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Spreadsheets are not"),
                Triple("notes.txt", "text/plain", "Text files are not"),
                Triple("archive.zip", "application/zip", "This file type is not"),
                Triple("README", null, "This file type is not"),
            )) {
                open(scenario, name, ByteArray(8), type)
                shows(message)
                assertTrue(gone("Export"))
            }
        }
    }

    // Band tuning must go into the frames before the correction. So the output must equal the
    // tuned colours drawn through the correction alone.
    @Test fun videoFramesGoThroughTheBandTuningThenTheCorrectionAsOnScreen() {
        val clip = Uri.parse("content://picked/clip.mp4")
        registerVideo(clip)
        // The red band loses half its lightness (#800000); the green one turns a third of the wheel, to blue.
        val correction = FilterProfile(Daltonizer.Deficiency.PROTAN, 60, true, FilterSource.MANUAL, 0L)
        val profile = correction.copy(hslByBand = mapOf(0 to BandHsl(luminance = -0.5f), 6 to BandHsl(hue = 2f / 3)))
        // The three per-band channel arrays are passed to the exporter in this order.
        val (hue, saturation, lightness) = FilterRenderEffect.bandChannelArrays(profile)
        val out = File(context().cacheDir, "out.mp4")
        // export reports success with true.
        assertTrue(VideoFilterExporter.export(context(), clip, Uri.fromFile(out),
            Daltonizer.buildCorrectionMatrix(profile.deficiency, profile.severityFraction), hue, saturation, lightness))
        // Still two 12-byte frames.
        assertEquals(24, out.length())
        val tuned = listOf(Color.rgb(128, 0, 0), Color.BLUE)
        // Each frame is compared with its tuned colour after onScreen applies the plain
        // correction.
        framesWritten(out.readBytes()).forEachIndexed { i, frame -> assertNear(onScreen(tuned[i], correction), frame) }
    }
}
