/*
 * Runs the camera screen: live preview frames are kept as the latest frame and feed a throttled,
 * smoothed center-color readout, and a capture copies that frame, segments it off the main thread
 * and moves phase from Preview through Segmenting to Review. The UI reads Compose state fields
 * (phase, profile, filterEnabled, subjectMode, simulation), so each handler only changes those
 * fields. When a review is showing, the handler also calls rerender to rebuild the displayed
 * bitmap. Choosing a simulation turns the filter off, and choosing a mode or preset resets
 * simulation to NONE. Background renders are held in renderJob and cancelled before each new
 * render or pick.
 */
package com.team.visuall2.capture

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.team.visuall2.R
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.capture.segmentation.SubjectSegmenterClient
import com.team.visuall2.capture.segmentation.SubjectSegmenterClient.InstallState
import com.team.visuall2.capture.source.CameraXSource
import com.team.visuall2.capture.state.CaptureFilterMode
import com.team.visuall2.capture.state.CapturePhase
import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.capture.state.SubjectHit
import com.team.visuall2.capture.ui.CaptureInstallScreen
import com.team.visuall2.capture.ui.CapturePreview
import com.team.visuall2.capture.ui.CaptureReview
import com.team.visuall2.capture.ui.CrosshairContrast
import com.team.visuall2.capture.ui.CrosshairStyle
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect
import com.team.visuall2.util.ColorNames
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Camera capture with live-view color filtering.
 *
 * The preview can be filtered off or over the whole frame; after a capture the
 * frozen photo can also be recolored on one tapped subject. The review screen
 * additionally offers a color probe and color-vision simulation.
 */
class CaptureActivity : AppCompatActivity() {

  /**
   * The running camera source; startCamera stops any previous one before replacing it, and
   * onDestroy stops it.
   */
  private var source: CameraXSource? = null
  /**
   * Set by the preview composable once its view exists; startCamera returns early while this is
   * null.
   */
  private var previewView: PreviewView? = null
  /**
   * The whole screen is gated on this: anything but Ready shows the install screen instead of
   * preview or review.
   */
  private var installState by mutableStateOf<InstallState>(InstallState.Checking)
  /**
   * Drives which screen is composed; async work re-reads it after finishing and drops its result
   * if the phase has moved on.
   */
  private var phase by mutableStateOf<CapturePhase>(CapturePhase.Preview)
  /** The review's running render. A new render or pick cancels it, so its late result can't undo a later choice. */
  private var renderJob: Job? = null
  /**
   * Placeholder profile until loadFilter delivers the stored active profile.
   */
  private var profile by mutableStateOf(FilterProfile.manualDefault(0L))
  /**
   * With subjectMode, this encodes the three modes: false means OFF whatever subjectMode holds.
   */
  private var filterEnabled by mutableStateOf(false)
  private var subjectMode by mutableStateOf(false)
  /**
   * NONE means no simulation; any other value overrides the filter in both the live view and the
   * review render.
   */
  private var simulation by mutableStateOf(Daltonizer.Deficiency.NONE)
  /**
   * Set while the user probes the review photo and cleared by onProbeEnd.
   */
  private var probeColor by mutableStateOf<CenterColor?>(null)
  private var filterPresets by mutableStateOf<List<FilterPreset>>(emptyList())
  private var activePresetId by mutableStateOf<String?>(null)
  /**
   * The smoothed reticle readout for the live preview, written from the frame callback via
   * runOnUiThread.
   */
  private var centerColor by mutableStateOf<CenterColor?>(null)
  private var crosshairStyle by mutableStateOf(CrosshairStyle.CROSS)
  private var crosshairContrast by mutableStateOf(CrosshairContrast.ON_DARK)

  @Volatile private var latestFrame: Bitmap? = null

  /**
   * Time of the last center-color update, used to throttle updates to one per
   * CENTER_COLOR_INTERVAL_MS.
   */
  private var lastCenterColorMs = 0L
  /**
   * -1 is a sentinel for "no sample yet": the first sample is copied in directly instead of
   * blended.
   */
  private var smoothedRed = -1f
  private var smoothedGreen = -1f
  private var smoothedBlue = -1f
  /**
   * Its install state gates the UI, it segments captured photos, and it is closed in onDestroy.
   */
  internal val segmenter = SubjectSegmenterClient()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    crosshairStyle = CrosshairStyle.load(this)
    setContent {
      TourScaffold(PageTours.KEY_CAMERA, PageTours.CAMERA) {
      // Until the segmenter reports Ready, the install screen is shown; its retry action re-runs
      // ensureInstalled and its close action finishes the activity.
      if (installState != InstallState.Ready) {
        CaptureInstallScreen(installState, ::ensureInstalled) { finish() }
        return@TourScaffold
      }
      when (val current = phase) {
        is CapturePhase.Preview ->
            CapturePreview(
                onBack = { finish() },
                onPreviewViewReady = { view ->
                  previewView = view
                  if (allPermissionsGranted()) startCamera()
                  applyLiveFilter()
                },
                centerColor = centerColor,
                mode = when {
                  // Subject mode shows as OFF on the live preview because subject recoloring only
                  // applies to captured photos, matching applyLiveFilter.
                  !filterEnabled -> CaptureFilterMode.OFF
                  subjectMode -> CaptureFilterMode.OFF
                  else -> CaptureFilterMode.GLOBAL
                },
                canFilter = hasCorrection(),
                onSelectMode = ::selectMode,
                presets = filterPresets,
                activeId = activePresetId,
                onSelectPreset = ::selectPreset,
                onAddFilter = ::openFilterEditor,
                simulation = simulation,
                onSelectSimulation = ::selectSimulation,
                crosshairStyle = crosshairStyle,
                crosshairContrast = crosshairContrast,
                onSelectCrosshairStyle = { style ->
                  crosshairStyle = style
                  CrosshairStyle.save(this, style)
                },
                onCapture = ::capture)

        is CapturePhase.Segmenting ->
            CaptureReview(
                rendered = current.photo,
                subjects = emptyList(),
                selectedId = null,
                pickEnabled = false,
                mode = currentMode(),
                canFilter = hasCorrection(),
                onSelectMode = ::selectMode,
                statusText = "Finding subjects…",
                presets = filterPresets,
                activeId = activePresetId,
                onSelectPreset = ::selectPreset,
                onAddFilter = ::openFilterEditor,
                simulation = simulation,
                onSelectSimulation = ::selectSimulation,
                probeColor = probeColor,
                onProbe = ::probeColorAt,
                onProbeEnd = { probeColor = null },
                onBack = {
                  resetCenterColorSmoothing()
                  phase = CapturePhase.Preview
                },
                onDeselect = { },
                onPick = { _, _ -> })

        is CapturePhase.Review ->
            CaptureReview(
                rendered = current.rendered,
                subjects =
                    if (filterEnabled && subjectMode) current.subjects else emptyList(),
                selectedId =
                    if (filterEnabled && subjectMode) current.selectedId else null,
                pickEnabled = filterEnabled && subjectMode,
                mode = currentMode(),
                canFilter = hasCorrection(),
                onSelectMode = ::selectMode,
                statusText = reviewStatus(current),
                presets = filterPresets,
                activeId = activePresetId,
                onSelectPreset = ::selectPreset,
                onAddFilter = ::openFilterEditor,
                simulation = simulation,
                onSelectSimulation = ::selectSimulation,
                probeColor = probeColor,
                onProbe = ::probeColorAt,
                onProbeEnd = { probeColor = null },
                onBack = {
                  resetCenterColorSmoothing()
                  phase = CapturePhase.Preview
                },
                onDeselect = {
                  rerender(current.copy(selectedId = null))
                },
                onPick = { photoX, photoY -> pick(current, photoX, photoY) })
      }
      }
    }
    // The camera starts in one of two places, depending on which comes last: onPreviewViewReady if
    // permission is already granted, or onRequestPermissionsResult after a grant.
    loadFilter()
    ensureInstalled()
    if (!allPermissionsGranted()) {
      ActivityCompat.requestPermissions(
          this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
    }
  }

  internal fun ensureInstalled() {
    // Resetting to Checking first makes a retry show the checking state until the segmenter
    // reports back.
    installState = InstallState.Checking
    // The callback updates Compose state, so the result is posted to the UI thread.
    segmenter.ensureInstalled(applicationContext) { state ->
      runOnUiThread { installState = state }
    }
  }

  override fun onResume() {
    super.onResume()
    // Re-fetch when returning from the filter screen so a just-saved preset
    // drives the preview.
    loadFilter()
  }

  /**
   * Loads the stored presets and active profile; on success it updates every dependent state
   * field, re-renders any open review and reapplies the live filter.
   */
  private fun loadFilter() {
    FilterPresetRepository.fetch(
        this,
        object : FilterPresetRepository.LoadCallback {
          override fun onLoaded(collection: FilterCollection) {
            filterPresets = collection.presets
            activePresetId = collection.activeId
            // The active profile is resolved against the current time, and its enabled flag
            // becomes the screen's filter switch.
            profile = collection.activeProfile(System.currentTimeMillis())
            filterEnabled = profile.enabled
            (phase as? CapturePhase.Review)?.let { rerender(it) }
            applyLiveFilter()
          }
          override fun onError(message: String) {
            // Keep the current profile rather than blocking the capture flow.
          }
        })
  }

  internal fun openFilterEditor() {
    startActivity(Intent(this, FilterActivity::class.java))
  }

  /**
   * Switching preset clears any simulation and keeps the current on/off state. Example: with the
   * filter off, the new profile is built with enabled = false. An unknown id is ignored.
   */
  internal fun selectPreset(presetId: String) {
    val preset = filterPresets.firstOrNull { it.id == presetId } ?: return
    simulation = Daltonizer.Deficiency.NONE
    activePresetId = presetId
    profile = preset.toProfile(enabled = filterEnabled)
    (phase as? CapturePhase.Review)?.let { rerender(it) }
    applyLiveFilter()
    // The selection is persisted in the background; both callbacks are empty, so a failed save
    // leaves the on-screen choice unchanged.
    FilterPresetRepository.saveSelection(
        this,
        presetId,
        null,
        object : FilterPresetRepository.WriteCallback {
          override fun onSaved() {}

          override fun onError(message: String) {}
        })
  }

  /**
   * OFF takes precedence. Example: filterEnabled false with subjectMode true still yields OFF.
   */
  private fun currentMode(): CaptureFilterMode =
      when {
        !filterEnabled -> CaptureFilterMode.OFF
        subjectMode -> CaptureFilterMode.SUBJECT
        else -> CaptureFilterMode.GLOBAL
      }

  /**
   * Selecting OFF clears both flags, GLOBAL sets only filterEnabled, and SUBJECT sets both.
   */
  internal fun selectMode(mode: CaptureFilterMode) {
    simulation = Daltonizer.Deficiency.NONE
    filterEnabled = mode != CaptureFilterMode.OFF
    subjectMode = mode == CaptureFilterMode.SUBJECT
    applyLiveFilter()
    (phase as? CapturePhase.Review)?.let { rerender(it) }
  }

  /**
   * (Re)apply the active simulation or filter mode to the frozen photo. Rendering
   * runs off the main thread and only updates the screen if it is still showing a
   * review.
   */
  private fun rerender(current: CapturePhase.Review) {
    // Cancelled first in every branch, including those that start no new job, so a render still
    // running cannot overwrite the result of this newer choice.
    renderJob?.cancel()
    if (simulation != Daltonizer.Deficiency.NONE) {
      // The original photo is shown at once and the selection is dropped; the simulated frame
      // replaces it when the background render finishes.
      phase = current.copy(selectedId = null, rendered = current.photo)
      renderJob = lifecycleScope.launch {
        val simulated =
            withContext(Dispatchers.Default) { renderSimulated(current.photo) }
        (phase as? CapturePhase.Review)?.let { phase = it.copy(rendered = simulated) }
      }
      return
    }

    // Filter off: the unmodified photo is shown and nothing is rendered.
    if (!filterEnabled) {
      phase = current.copy(selectedId = null, rendered = current.photo)
      return
    }

    if (!subjectMode) {
      phase = current.copy(selectedId = null, rendered = current.photo)
      renderJob = lifecycleScope.launch {
        val wholeFrame =
            withContext(Dispatchers.Default) { renderWhole(current.photo) }
        (phase as? CapturePhase.Review)?.let { phase = it.copy(rendered = wholeFrame) }
      }
      return
    }

    // Subject mode with no matching selection shows the original photo; the selection is then made
    // through pick.
    val selected = current.subjects.find { it.id == current.selectedId }
    if (selected == null) {
      phase = current.copy(rendered = current.photo)
      return
    }

    renderJob = lifecycleScope.launch {
      val selectedResult =
          withContext(Dispatchers.Default) { render(current.photo, selected) }
      (phase as? CapturePhase.Review)?.let { phase = it.copy(rendered = selectedResult) }
    }
  }

  private fun applyLiveFilter() {
    // Only the live preview gets a view filter; review screens render bitmaps through rerender
    // instead.
    if (phase !is CapturePhase.Preview) return
    if (simulation != Daltonizer.Deficiency.NONE) {
      // Simulation takes over the live view, so force it on regardless of the filter.
      FilterApply.applySimulation(previewView, simulation)
    } else {
      // The preview stays clean in subject mode (you interact with photos), so it
      // only live-corrects the whole frame while global mode is on.
      FilterApply.apply(previewView, profile.copy(enabled = filterEnabled && !subjectMode))
    }
  }

  /** Toggle a color-vision simulation on/off; tapping the active one turns it off. */
  internal fun selectSimulation(target: Daltonizer.Deficiency) {
    // Tapping the active simulation returns to NONE; tapping another one switches to it.
    simulation = if (simulation == target) Daltonizer.Deficiency.NONE else target
    // Simulation and the current filter are mutually exclusive views of the frame.
    if (simulation != Daltonizer.Deficiency.NONE) {
      // Turning a simulation on also clears both filter flags, so after it is turned off again the
      // mode is OFF.
      filterEnabled = false
      subjectMode = false
    }
    applyLiveFilter()
    (phase as? CapturePhase.Review)?.let { rerender(it) }
  }

  /**
   * Reports the color at a review-photo coordinate; taps outside the photo bounds are ignored.
   */
  internal fun probeColorAt(photoX: Int, photoY: Int) {
    val current = phase as? CapturePhase.Review ?: return
    val photo = current.photo
    if (photoX !in 0 until photo.width || photoY !in 0 until photo.height) return

    val (red, green, blue) = averagePatch(photo, photoX, photoY)
    val simulated =
        when {
          // The perceived name uses the active simulation at full severity, or otherwise the
          // profile's deficiency at its own severity, or is null when neither applies.
          simulation != Daltonizer.Deficiency.NONE -> {
            val (simRed, simGreen, simBlue) =
                Daltonizer.simulate(simulation, 1f, red, green, blue)
            ColorNames.nearest(simRed, simGreen, simBlue)
          }
          hasCorrection() -> {
            val (simRed, simGreen, simBlue) =
                Daltonizer.simulate(
                    profile.deficiency,
                    profile.severityFraction,
                    red,
                    green,
                    blue)
            ColorNames.nearest(simRed, simGreen, simBlue)
          }
          else -> null
        }

    probeColor =
        CenterColor(
            hex = ColorNames.hex(red, green, blue),
            argb = Color.rgb(red, green, blue),
            name = ColorNames.nearest(red, green, blue),
            perceivedName = simulated)
  }

  /** Average a small square around the probe to steady inspection against noise. */
  private fun averagePatch(photo: Bitmap, centerX: Int, centerY: Int): Triple<Int, Int, Int> {
    var sumRed = 0L
    var sumGreen = 0L
    var sumBlue = 0L
    var count = 0
    // Pixels of the square that fall outside the bitmap are skipped. Example: at (0, 0) with
    // radius 6, only the 7×7 in-bounds pixels are averaged.
    for (y in (centerY - CENTER_PATCH_RADIUS)..(centerY + CENTER_PATCH_RADIUS)) {
      if (y !in 0 until photo.height) continue
      for (x in (centerX - CENTER_PATCH_RADIUS)..(centerX + CENTER_PATCH_RADIUS)) {
        if (x !in 0 until photo.width) continue
        val pixel = photo.getPixel(x, y)
        sumRed += Color.red(pixel)
        sumGreen += Color.green(pixel)
        sumBlue += Color.blue(pixel)
        count++
      }
    }
    // Only reachable if the bitmap has no pixels in the square; the result is then black.
    if (count == 0) return Triple(0, 0, 0)
    return Triple((sumRed / count).toInt(), (sumGreen / count).toInt(), (sumBlue / count).toInt())
  }

  /** Render the whole frame through a deficiency simulation (full severity). */
  internal fun renderSimulated(photo: Bitmap): Bitmap {
    // Full severity (1f) is used here, unlike the correction path, which uses the profile's
    // severityFraction.
    val matrix = Daltonizer.buildSimulationMatrix(simulation, 1f)
    // The photo is drawn into a new ARGB_8888 bitmap, so the captured photo itself is never
    // altered.
    val result = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
    canvas.drawBitmap(photo, 0f, 0f, paint)
    return result
  }

  private fun startCamera() {
    val activeView = previewView ?: return
    // Only one camera source runs at a time; a repeated start replaces the old one.
    source?.stop()

    val cameraSource =
        CameraXSource(this, this, activeView.surfaceProvider) { imageProxy ->
          // Keep the latest upright frame for capture, then close the proxy.
          val frame = FrameConverter.toUprightBitmap(imageProxy)
          // Each frame replaces the previous one; capture copies whichever frame is current when
          // tapped.
          latestFrame = frame
          // Track the reticle color only on the live preview screen.
          if (phase is CapturePhase.Preview) {
            updateCenterColor(frame)
          }
          // The proxy is closed after its bitmap is made so the camera can deliver the next frame.
          imageProxy.close()
        }
    cameraSource.start()
    source = cameraSource
  }

  private fun updateCenterColor(frame: Bitmap) {
    val now = System.currentTimeMillis()
    // Throttle: calls less than 80 ms apart are skipped, giving at most about 12 updates per
    // second.
    if (now - lastCenterColorMs < CENTER_COLOR_INTERVAL_MS) return
    lastCenterColorMs = now
    val sample = averageCenterPatch(frame)
    // The current contrast is passed in with the sample luminance; only a change is posted to the
    // UI thread.
    val nextContrast = CrosshairContrast.resolve(sample.luminance, crosshairContrast)
    if (nextContrast != crosshairContrast) {
      runOnUiThread { crosshairContrast = nextContrast }
    }
    if (smoothedRed < 0f) {
      smoothedRed = sample.red
      smoothedGreen = sample.green
      smoothedBlue = sample.blue
    } else {
      // Moving-average smoothing damps the reticle hue so it does not jitter as
      // automatic white balance and sensor noise shift the live preview.
      smoothedRed += (sample.red - smoothedRed) * CENTER_COLOR_SMOOTHING
      smoothedGreen += (sample.green - smoothedGreen) * CENTER_COLOR_SMOOTHING
      smoothedBlue += (sample.blue - smoothedBlue) * CENTER_COLOR_SMOOTHING
    }
    // Truncated and clamped to a valid 0–255 channel before naming and hex formatting.
    val red = smoothedRed.toInt().coerceIn(0, 255)
    val green = smoothedGreen.toInt().coerceIn(0, 255)
    val blue = smoothedBlue.toInt().coerceIn(0, 255)
    val color =
        CenterColor(
            hex = ColorNames.hex(red, green, blue),
            argb = Color.rgb(red, green, blue),
            name = ColorNames.nearest(red, green, blue),
            perceivedName =
                when {
                  hasCorrection() -> {
                    val (simRed, simGreen, simBlue) =
                        Daltonizer.simulate(profile.deficiency,
                            profile.severityFraction,
                            red,
                            green,
                            blue)
                    ColorNames.nearest(simRed, simGreen, simBlue)
                  }
                  else -> null
                })
    runOnUiThread { centerColor = color }
  }

  /**
   * Averages the same 13×13 square as averagePatch around the frame center, and also averages
   * per-pixel relative luminance for the crosshair contrast choice.
   */
  private fun averageCenterPatch(frame: Bitmap): PatchSample {
    val centerX = frame.width / 2
    val centerY = frame.height / 2
    var sumRed = 0L
    var sumGreen = 0L
    var sumBlue = 0L
    var sumLuminance = 0.0
    var count = 0
    for (y in (centerY - CENTER_PATCH_RADIUS)..(centerY + CENTER_PATCH_RADIUS)) {
      if (y !in 0 until frame.height) continue
      for (x in (centerX - CENTER_PATCH_RADIUS)..(centerX + CENTER_PATCH_RADIUS)) {
        if (x !in 0 until frame.width) continue
        val pixel = frame.getPixel(x, y)
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        sumRed += red
        sumGreen += green
        sumBlue += blue
        sumLuminance += CrosshairContrast.relativeLuminance(red, green, blue)
        count++
      }
    }
    if (count == 0) {
      return PatchSample(
          red = 0f, green = 0f, blue = 0f, luminance = 0.0)
    }
    return PatchSample(
        red = sumRed.toFloat() / count,
        green = sumGreen.toFloat() / count,
        blue = sumBlue.toFloat() / count,
        luminance = sumLuminance / count)
  }

  /**
   * Called on returning to the preview so the first new sample seeds the average directly and the
   * next frame updates at once.
   */
  private fun resetCenterColorSmoothing() {
    smoothedRed = -1f
    smoothedGreen = -1f
    smoothedBlue = -1f
    lastCenterColorMs = 0L
  }

  /** Freeze the latest frame and segment it into subjects. */
  internal fun capture() {
    // With no frame received yet, a capture tap does nothing.
    val frame = latestFrame ?: return
    // The copy is a separate bitmap, so later frames written to latestFrame don't change the
    // captured photo; a failed copy aborts the capture.
    val photo = frame.copy(Bitmap.Config.ARGB_8888, false) ?: return
    phase = CapturePhase.Segmenting(photo)
    lifecycleScope.launch {
      val subjects = withContext(Dispatchers.Default) {
        // Any exception from segmentation is logged and turned into null, which the code below
        // treats as failure.
        runCatching { segmenter.segment(photo) }
            .onFailure { Log.e(TAG, "segment failed", it) }
            .getOrNull()
      }
      // The result is dropped if the screen has left segmenting this photo meanwhile.
      if ((phase as? CapturePhase.Segmenting)?.photo !== photo) return@launch
      // A null result means segmentation failed. An empty list means it found no subjects, and
      // review still opens.
      if (subjects == null) {
        // Segmentation failed (the segmenter not ready, for example); fall back to the live preview.
        Toast.makeText(this@CaptureActivity, R.string.camera_initializing, Toast.LENGTH_SHORT).show()
        // Returning to Preview shows the live camera again; the frame callback resumes the
        // center-color updates.
        phase = CapturePhase.Preview
      } else {
        val review = CapturePhase.Review(photo, subjects)
        phase = review
        // Renders once on entering review so the active simulation or global filter is applied
        // straight away.
        rerender(review)
      }
    }
  }

  /** Pick the subject whose region includes the tapped photo coordinate. */
  private fun pick(current: CapturePhase.Review, photoX: Int, photoY: Int) {
    // Cancels any running render so a slower earlier pick cannot replace this one.
    renderJob?.cancel()
    // SubjectHit.at chooses the subject for the tapped coordinate; null means no subject was hit.
    val selected = SubjectHit.at(current.subjects, photoX, photoY)
    if (selected == null) {
      // Tapping outside a subject clears the selection (show original).
      phase = current.copy(selectedId = null, rendered = current.photo)
      return
    }
    renderJob = lifecycleScope.launch {
      val result = withContext(Dispatchers.Default) { render(current.photo, selected) }
      // Selection and rendered image are set together once rendering finishes, unless the screen
      // has left review.
      (phase as? CapturePhase.Review)?.let { phase = it.copy(selectedId = selected.id, rendered = result) }
    }
  }

  /**
   * Recolors one subject when the filter is on and the profile can correct; otherwise the photo is
   * returned unchanged.
   */
  internal fun render(photo: Bitmap, subject: CapturedSubject): Bitmap {
    if (filterEnabled) {
      // Forced on because the profile may hold enabled = false after a preset switch, while the
      // mode decision has already been made here.
      val enabledProfile = profile.copy(enabled = true)
      if (hasCorrection() || FilterRenderEffect.canCorrectBitmap(enabledProfile)) {
        return DaltonizeCompositor.apply(photo, subject, enabledProfile)
      }
    }
    return photo
  }

  internal fun renderWhole(photo: Bitmap): Bitmap {
    val enabledProfile = profile.copy(enabled = true)
    // With no correction possible, the original photo comes back, so the review shows it
    // unchanged.
    if (!hasCorrection() && !FilterRenderEffect.canCorrectBitmap(enabledProfile)) return photo
    return DaltonizeCompositor.applyWhole(photo, enabledProfile)
  }

  /**
   * True only when a deficiency is set and its severity is above zero; zero severity counts as no
   * correction.
   */
  private fun hasCorrection(): Boolean =
      profile.deficiency != Daltonizer.Deficiency.NONE && profile.severityFraction > 0f

  /**
   * Simulation wins over the filter mode. The simulation name is lowercased and then its first
   * letter capitalized.
   */
  private fun reviewStatus(current: CapturePhase.Review): String =
      if (simulation != Daltonizer.Deficiency.NONE) {
        "Simulating ${simulation.name.lowercase().replaceFirstChar { it.uppercase() }} vision"
      } else when (currentMode()) {
          CaptureFilterMode.OFF -> "Filter off"
          CaptureFilterMode.GLOBAL ->
              if (hasCorrection()) "Global filter: ${FilterApply.summary(profile)}" else "No color filter set — configure one below"
          CaptureFilterMode.SUBJECT ->
              when {
                !hasCorrection() -> "No color filter set — configure one below"
                // Subject mode with a usable correction but no selection asks the user to tap.
                current.selectedId == null -> "Tap a subject to apply the filter to it"
                else -> "Recolored: ${FilterApply.summary(profile)}"
              }
      }

  private fun allPermissionsGranted() =
      REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
      }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Only this activity's camera request is handled; denial shows a message and closes the
    // screen.
    if (requestCode != REQUEST_CODE_PERMISSIONS) return
    if (allPermissionsGranted()) {
      startCamera()
    } else {
      Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_LONG).show()
      finish()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops the camera and closes the segmenter; both are created or started by this activity.
    source?.stop()
    segmenter.close()
  }

  /**
   * Float channels keep fractional averages so the smoothing blend does not lose precision between
   * updates.
   */
  private data class PatchSample(
      val red: Float,
      val green: Float,
      val blue: Float,
      val luminance: Double,
  )

  companion object {
    private const val TAG = "CaptureActivity"
    private const val CENTER_COLOR_INTERVAL_MS = 80L
    // Fraction of the new RGB sample blended into the smoothed reticle color each
    // update; the remainder carries the running average.
    private const val CENTER_COLOR_SMOOTHING = 0.4f
    // Patch is (2 * radius + 1)^2 pixels; radius 6 averages a 13×13 region.
    private const val CENTER_PATCH_RADIUS = 6
    /**
     * Matched in onRequestPermissionsResult to recognise this activity's permission request.
     */
    private const val REQUEST_CODE_PERMISSIONS = 12
    private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
  }
}
