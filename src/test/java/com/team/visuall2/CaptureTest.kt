/*
 * Robolectric tests of CaptureActivity with a faked back camera. setUp registers one camera whose
 * sensor is turned 90°, grants the camera permission and calls startMlKit. The tests then hand
 * built YUV frames straight to the analyzer that CaptureActivity gave CameraXSource. Readouts are
 * checked by parsing the chip's "Name · #HEX" text and comparing each channel, within 3, with the
 * colour drawn. Private state (source, onFrame and the phase delegate) is read through reflection,
 * and CameraX is shut down after each test.
 */
package com.team.visuall2

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraState
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.capture.CaptureActivity
import com.team.visuall2.capture.source.CameraXSource
import com.team.visuall2.capture.state.CaptureFilterMode
import com.team.visuall2.capture.state.CapturePhase
import com.team.visuall2.capture.ui.CrosshairContrast
import com.team.visuall2.capture.ui.CrosshairStyle
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.util.ColorNames
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourPrefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val ground = Color.rgb(235, 235, 235)
    private val blue = Color.rgb(30, 80, 220)
    private val red = Color.rgb(200, 40, 40)
    /** The upright 48×32 scene: a blue square in the middle, a red bar on the right. */
    private val scene = picture(48, 32) { x, y ->
        when {
            // Both shapes span rows 4 to 27 of 32; x 24 lies in the square and x 42 in the bar,
            // the points the tests aim at.
            x in 12..35 && y in 4..27 -> blue
            x in 39..45 && y in 4..27 -> red
            else -> ground
        }
    }

    @Before fun setUp() {
        signIn()
        listOf(PageTours.KEY_HOME, PageTours.KEY_CAMERA).forEach { TourPrefs.markSeen(context(), it) }
        // Every test starts with one preset, Mine, on the server.
        presetCall { FilterPresetRepository.create(context(), draft("Mine"), it) }
        // The host's part: a back camera (sensor turned 90°, as on phones) that the permission lets the app open.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            // Output sizes by the HAL's formats: 0x22 the preview's, 0x21 JPEG's.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, Size(320, 240)).addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
                .addOutputSize(0x21, Size(640, 480)).build())
        }
        // Registered as camera "0", so CameraX finds exactly this one camera.
        shadowOf(context().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // Granted up front; the permission test denies it again.
        shadowOf(context() as Application).grantPermissions(Manifest.permission.CAMERA)
        startMlKit()
    }

    /**
     * CameraX keeps one provider for the process; shutting it down and waiting lets the next test
     * bind afresh.
     */
    @After fun shutDownCameraX() {
        val done = ProcessCameraProvider.shutdown()
        idleUntil { done.isDone }
    }

    @Test fun fromHomeReadTheCentreCaptureRecolourASubjectAndProbe() {
        // Home is launched only to take the intent its Live camera tile starts.
        val camera = ActivityScenario.launch(HomeActivity::class.java).use { home ->
            shows("Live camera")
            compose.onNodeWithText("Live camera").performScrollTo().performClick()
            var next: Intent? = null
            home.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }
        assertEquals(CaptureActivity::class.java.name, camera.component?.className)
        ActivityScenario.launch<CaptureActivity>(camera).use { scenario ->
            shows("Mine")
            compose.onNodeWithContentDescription("Crosshair style").performClick()
            compose.onNodeWithText("Circle").performClick()
            assertEquals(CrosshairStyle.CIRCLE, CrosshairStyle.load(context()))
            compose.onNodeWithText("Mine").performClick()
            listOf("✓ Mine", "+ Add filter…", "Simulate Deutan (Green-Blind)").forEach { shows(it) }
            // Picks Protan; the second tap opens the menu again, where tapping the checked entry
            // ends the simulation and the bar goes back to Mine.
            compose.onNodeWithText("Simulate Protan (Red-Blind)").performClick()
            compose.onNodeWithText("Simulate Protan (Red-Blind)").performClick()
            compose.onNodeWithText("✓ Simulate Protan (Red-Blind)").performClick()
            shows("Mine")

            // Fed as a sensor turned 90° delivers it, so the app must turn it upright for the
            // centre to land in the blue square at (24, 16).
            feed(scenario, scene, rotation = 90)
            assertReads(blue)
            // Freezes the frame into review with the filter off.
            shutter()
            shows("Filter off")
            compose.onNodeWithText("Subject").performClick()
            shows("Tap a subject to apply the filter to it")
            // x 42 lies in the red bar, so the tap picks a subject that gets recoloured.
            compose.onRoot().performTouchInput { click(photoPoint(42, 16)) }
            shows("Recolored: Deutan correction · 70%")
            compose.onNodeWithText("Deselect").performClick()
            shows("Tap a subject to apply the filter to it")

            compose.onNodeWithText("Off").performClick()
            // Pressed 72 dp below pixel (24, 16), held for a second and nudged; the readout shown
            // while the finger is down must still be blue.
            compose.onRoot().performTouchInput {
                down(photoPoint(24, 16) + Offset(0f, 72.dp.toPx()))
                advanceEventTime(1000)
                moveBy(Offset(0f, 1f))
            }
            assertReads(blue)
            compose.onRoot().performTouchInput { up() }
            // Lifting the finger clears the readout.
            idleUntil { readouts().isEmpty() }

            // The first Back leaves review for the preview, and the second finishes the activity.
            compose.onNodeWithContentDescription("Back").performClick()
            idleUntil { compose.onAllNodesWithText("Subject").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("Back").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test fun withoutThePermissionItAsksAndADenialToastsAndCloses() {
        // Denied, so the activity must ask at launch.
        shadowOf(context() as Application).denyPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(CaptureActivity::class.java).use { scenario ->
            shows("Off")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
                // The denial is delivered by hand, as the shadow only records the request.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
                assertEquals("Camera permission is required to use this feature", ShadowToast.getTextOfLatestToast())
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test fun theCentreReadoutAveragesTheMiddlePatchThenSmoothsTowardsTheNextFrame() {
        ActivityScenario.launch(CaptureActivity::class.java).use { scenario ->
            shows("Mine")
            // The 13×13 centre patch of a 32×32 frame: 6 red columns, 7 green; the blue around it must not count.
            val green = Color.rgb(40, 160, 60)
            feed(scenario, picture(32, 32) { x, y ->
                when {
                    x !in 10..22 || y !in 10..22 -> Color.BLUE
                    x < 16 -> red
                    else -> green
                }
            })
            // Each column is one colour, so the patch's average is 6/13 red and 7/13 green: the
            // red channel is (6 × 200 + 7 × 40) / 13 ≈ 113.8.
            val mixed = FloatArray(3) { (6 * channel(red, it) + 7 * channel(green, it)) / 13f }
            assertReads(*mixed)
            // After a pause the next frame moves the readout 40 % of the way towards the new
            // colour: red goes from 113.8 to about 162.3.
            Thread.sleep(100)
            feed(scenario, picture(32, 32) { _, _ -> ground })
            assertReads(*FloatArray(3) { mixed[it] + (channel(ground, it) - mixed[it]) * 0.4f })
        }
    }

    @Test fun theReviewStatusNamesTheModeTheCorrectionOrTheSimulation() {
        // A copy of the draft at 0 % severity, which review reports as having no filter.
        val zero = presetCall { FilterPresetRepository.create(context(), draft("Zero").copy(severityPct = 0), it) } as FilterPreset
        ActivityScenario.launch(CaptureActivity::class.java).use { scenario ->
            shows("Mine")
            feed(scenario, scene)
            shutter()
            shows("Filter off")
            compose.onNodeWithText("On").performClick()
            shows("Global filter: Deutan correction · 70%")
            // Waits until the global render has produced a bitmap other than the photo.
            idleUntil { review(scenario).let { it.rendered !== it.photo } }
            // On, then off again before the whole-frame render ends: the photo stays as it is.
            scenario.onActivity { it.selectMode(CaptureFilterMode.GLOBAL); it.selectMode(CaptureFilterMode.OFF) }
            // Gives the dropped render time to finish before the looper is run.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            // The same object, not just equal pixels: the late render must not replace the photo.
            review(scenario).let { assertSame(it.photo, it.rendered) }
            compose.onNodeWithText("Subject").performClick()
            shows("Tap a subject to apply the filter to it")
            compose.onNodeWithText("Mine").performClick()
            compose.onNodeWithText("Zero").performClick()
            shows("No color filter set — configure one below")
            // Picking Zero also saves it on the server as the active preset.
            idleUntil { (fetchFilters() as FilterCollection).activeId == zero.id }
            compose.onNodeWithText("Zero").performClick()
            compose.onNodeWithText("Simulate Deutan (Green-Blind)").performClick()
            shows("Simulating Deutan vision")
        }
    }

    @Test fun stoppingTheSourceReleasesTheCamera() {
        ActivityScenario.launch(CaptureActivity::class.java).use { scenario ->
            shows("Mine")
            // The single camera's state, polled through its value.
            val camera = ProcessCameraProvider.getInstance(context()).get().availableCameraInfos.single().cameraState
            idleUntil { camera.value?.type == CameraState.Type.OPEN }
            // Stops the source directly, through its private field.
            scenario.onActivity { (CaptureActivity::class.java.getDeclaredField("source").apply { isAccessible = true }.get(it) as CameraXSource).stop() }
            idleUntil { camera.value?.type == CameraState.Type.CLOSED }
        }
    }

    @Test fun aFailedSegmentationToastsAndReturnsToThePreview() {
        ActivityScenario.launch(CaptureActivity::class.java).use { scenario ->
            shows("Mine")
            feed(scenario, scene)
            // Closing the segmenter makes segmentation at capture fail.
            scenario.onActivity { it.segmenter.close() }
            shutter()
            idleUntil { ShadowToast.getTextOfLatestToast() == "Camera is still starting up, please try again" }
            // No Subject button means review was never entered.
            assertTrue(compose.onAllNodesWithText("Subject").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun theCrosshairInkFlipsOnlyPastTheHysteresisBandAndItsStyleIsKept() {
        // relativeLuminance runs from 0 for black to 1 for white.
        assertEquals(1.0, CrosshairContrast.relativeLuminance(255, 255, 255), 1e-9)
        assertEquals(0.0, CrosshairContrast.relativeLuminance(0, 0, 0), 1e-9)
        // Mid grey (0.216) lies in the band 0.129..0.229: each ink stays.
        val grey = CrosshairContrast.relativeLuminance(128, 128, 128)
        for (ink in CrosshairContrast.entries) assertEquals(ink, CrosshairContrast.resolve(grey, ink))
        // Below the band (0.12) a light ink switches to ON_DARK; above it (0.24) a dark one
        // switches to ON_LIGHT.
        assertEquals(CrosshairContrast.ON_DARK, CrosshairContrast.resolve(0.12, CrosshairContrast.ON_LIGHT))
        assertEquals(CrosshairContrast.ON_LIGHT, CrosshairContrast.resolve(0.24, CrosshairContrast.ON_DARK))

        // With nothing stored the style is CROSS, and an unknown stored name also reads back as
        // CROSS.
        assertEquals(CrosshairStyle.CROSS, CrosshairStyle.load(context()))
        CrosshairStyle.save(context(), CrosshairStyle.BRACKETS)
        assertEquals(CrosshairStyle.BRACKETS, CrosshairStyle.load(context()))
        prefs().edit().putString("crosshairStyle", "Star").commit()
        assertEquals(CrosshairStyle.CROSS, CrosshairStyle.load(context()))
    }

    private fun shows(text: String) = idleUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun review(scenario: ActivityScenario<CaptureActivity>): CapturePhase.Review {
        var shown: Any? = null
        // The phase is a Compose state delegate kept in the field phase$delegate; the cast below
        // fails the test unless it is in review.
        scenario.onActivity { shown = (CaptureActivity::class.java.getDeclaredField("phase\$delegate").apply { isAccessible = true }.get(it) as State<*>).value }
        return shown as CapturePhase.Review
    }

    /** The capture button: the one clickable thing with no text or label. */
    private fun shutter() =
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)).performClick()

    /** Photo pixel ([x], [y]) of the frozen 48×32 scene: it spans the width, centred between the bars. */
    private fun photoPoint(x: Int, y: Int): Offset {
        // The 48-pixel photo spans the root's width and row 16 sits at its vertical centre: with a
        // root 480 wide the scale is 10, and pixel (42, 16) is at x 425, 5 below the middle.
        val root = compose.onRoot().fetchSemanticsNode().size
        val scale = root.width / 48f
        return Offset((x + 0.5f) * scale, root.height / 2f + (y + 0.5f - 16) * scale)
    }

    /**
     * Readout chips are found by their separator: two spaces, a dot, two spaces and a hash.
     */
    private fun readouts() = compose.onAllNodes(hasText("  ·  #", substring = true)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** The chip reads about [rgb] as "Name · #HEX" and, through the active Deutan 70 % filter, "You see: …". */
    private fun assertReads(vararg rgb: Float) {
        idleUntil { readouts().isNotEmpty() }
        val line = readouts().single()
        val (name, hex) = line.split("  ·  ")
        // The hex after # is split into pairs: #1E50DC gives 30, 80, 220.
        val (r, g, b) = hex.drop(1).chunked(2).map { it.toInt(16) }
        // Each channel may be off by up to 3 after the round trip through YUV.
        listOf(r, g, b).zip(rgb.toList()).forEach { (read, want) -> assertTrue("$line vs ${rgb.toList()}", abs(read - want) <= 3) }
        assertEquals(ColorNames.nearest(r, g, b), name)
        val (seenR, seenG, seenB) = Daltonizer.simulate(Daltonizer.Deficiency.DEUTAN, 0.7f, r, g, b)
        shows("You see: ${ColorNames.nearest(seenR, seenG, seenB)}")
    }

    private fun assertReads(color: Int) = assertReads(*FloatArray(3) { channel(color, it).toFloat() })

    private fun channel(color: Int, index: Int) = listOf(Color.red(color), Color.green(color), Color.blue(color))[index]

    /** Hands the analyzer that the Activity gave CameraXSource a frame of [upright], as the sensor turned by [rotation] gives it. */
    @Suppress("UNCHECKED_CAST")
    private fun feed(scenario: ActivityScenario<CaptureActivity>, upright: Bitmap, rotation: Int = 0) = scenario.onActivity { activity ->
        val source = CaptureActivity::class.java.getDeclaredField("source").apply { isAccessible = true }.get(activity)
        // The analyzer is read from CameraXSource's onFrame field; calling it delivers the frame
        // as CameraX would.
        val analyzer = CameraXSource::class.java.getDeclaredField("onFrame").apply { isAccessible = true }.get(source) as (ImageProxy) -> Unit
        analyzer(yuvFrame(upright, rotation))
    }

    /** A YUV_420_888 frame with the chroma interleaved (pixel stride 2), as most cameras give it. */
    private fun yuvFrame(upright: Bitmap, rotation: Int): ImageProxy {
        // Turned by -rotation so that turning by the frame's rotation brings it upright again:
        // 48×32 at 90 becomes 32×48.
        val raw = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-rotation.toFloat()) }, false)
        val w = raw.width
        val h = raw.height
        val luma = ByteArray(w * h)
        // Half the luma size: one interleaved U and V pair per 2×2 block, with a row of w bytes
        // for every two luma rows.
        val chroma = ByteArray(w * h / 2)
        fun byte(value: Double) = value.roundToInt().coerceIn(0, 255).toByte()
        for (y in 0 until h) for (x in 0 until w) {
            val p = raw.getPixel(x, y)
            val (r, g, b) = Triple(Color.red(p), Color.green(p), Color.blue(p))
            // Full-range BT.601 coefficients: luma on 0..255, chroma centred on 128.
            luma[y * w + x] = byte(0.299 * r + 0.587 * g + 0.114 * b)
            // Each 2×2 block's chroma comes from its top-left pixel and is written as a U then V
            // pair.
            if (x % 2 == 0 && y % 2 == 0) {
                chroma[y / 2 * w + x] = byte(128 - 0.168736 * r - 0.331264 * g + 0.5 * b)
                chroma[y / 2 * w + x + 1] = byte(128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
            }
        }
        fun plane(buffer: ByteBuffer, pixelStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = pixelStride
            override fun getBuffer() = buffer
        }
        // U and V share one array: the V plane is a slice one byte later and one byte shorter, so
        // both step by 2 through the same interleaved bytes.
        val planes = arrayOf(plane(ByteBuffer.wrap(luma), 1), plane(ByteBuffer.wrap(chroma), 2), plane(ByteBuffer.wrap(chroma, 1, chroma.size - 1).slice(), 2))
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = h
            override fun getWidth() = w
            override fun getPlanes() = planes
            // The frame's rotation is carried in its image info.
            override fun getImageInfo() = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotation, Matrix(), 0)
            override fun getImage() = null
        }
    }

    /**
     * Row-major: index i is pixel (i % w, i / w).
     */
    private fun picture(w: Int, h: Int, colourAt: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(w * h) { colourAt(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
}
