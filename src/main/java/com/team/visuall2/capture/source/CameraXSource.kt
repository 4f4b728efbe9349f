package com.team.visuall2.capture.source

import android.content.Context
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

/**
 * CameraX provider that feeds a Preview and ImageAnalysis on the lifecycle.
 *
 * CameraX-specific concerns isolated here; calling start() binds the back camera.
 */
class CameraXSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val surfaceProvider: Preview.SurfaceProvider,
    private val onFrame: (ImageProxy) -> Unit
) {
    /**
     * One thread, so frames reach onFrame one at a time and in order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /** Unbinds what start() bound; nothing until the provider has bound the use cases. */
    private var unbind: () -> Unit = {}

    fun start() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // The listener runs only once the future is done, so get() returns immediately, or
            // throws if the provider failed to start.
            val cameraProvider = cameraProviderFuture.get()

            // Preview and analysis share one 16:9 selector (auto fallback).
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(
                    AspectRatioStrategy(AspectRatio.RATIO_16_9, AspectRatioStrategy.FALLBACK_RULE_AUTO)
                )
                .build()

            val preview = Preview.Builder()
                .setResolutionSelector(resolutionSelector)
                .build()
                .also { it.setSurfaceProvider(surfaceProvider) }

            // Frames arriving while onFrame is busy are dropped. onFrame must close each
            // ImageProxy, or no further frames are delivered.
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(analysisExecutor) { frame -> onFrame(frame) } }

            // Clears anything bound earlier, so calling start() again rebinds instead of adding
            // duplicate use cases.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis
            )
            unbind = { cameraProvider.unbind(preview, analysis) }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stop() {
        // Unbinding releases the camera, so no frame reaches the stopped executor. A stopped
        // executor takes no new tasks, so start() after stop() delivers no frames.
        unbind()
        analysisExecutor.shutdown()
    }
}
