/*
 * Wraps ML Kit's on-device subject segmentation: one segmenter, built when the client is
 * constructed, serves as the module for the Google Play services install check and as the model
 * that processes photos. ensureInstalled reports install progress through a callback, moving from
 * Checking to either Ready or Failed, with Installing updates in between while the module
 * downloads. segment turns a bitmap into one CapturedSubject per detected subject, each holding a
 * bounding box and a white bitmap whose alpha comes from the confidence mask. close releases the
 * shared segmenter.
 */
package com.team.visuall2.capture.segmentation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import com.team.visuall2.capture.state.CapturedSubject

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Wraps the on-device ML Kit subject-segmentation model with multiple-subject support and a
 * confidence-mask cutout path.
 *
 * The segmentation model is delivered through Google Play services as an optional module, so
 * before first use the client may need [ensureInstalled] to download it.
 */
class SubjectSegmenterClient {

    /** Progress of downloading the on-demand segmentation model from Google Play services. */
    sealed class InstallState {
        data object Checking : InstallState()
        /**
         * progressPercent is a whole-number percentage and is 0 whenever the total download size
         * is unknown.
         */
        data class Installing(val progressPercent: Int) : InstallState()
        data object Ready : InstallState()
        data class Failed(val message: String) : InstallState()
    }

    /**
     * This instance is also passed to addApi and areModulesAvailable, so the install check targets
     * this exact segmenter configuration.
     */
    private val segmenter: SubjectSegmenter = SubjectSegmentation.getClient(
        SubjectSegmenterOptions.Builder()
            .enableMultipleSubjects(
                SubjectSegmenterOptions.SubjectResultOptions.Builder()
                    // The confidence mask supplies the per-pixel alpha for the cutout.
                    .enableConfidenceMask()
                    .build(),
            )
            .build(),
    )

    /**
     * Ensures the on-demand subject-segmentation model is installed, downloading it if needed.
     * Reports [InstallState.Ready] right away when it's already present.
     */
    fun ensureInstalled(context: Context, onState: (InstallState) -> Unit) {
        // Checking is reported synchronously, before any asynchronous work; every later state
        // arrives from task listeners.
        onState(InstallState.Checking)
        val installClient = ModuleInstall.getClient(context)
        installClient.areModulesAvailable(segmenter)
            .addOnSuccessListener { response ->
                if (response.areModulesAvailable()) {
                    onState(InstallState.Ready)
                    // Already installed, so no install request is built.
                    return@addOnSuccessListener
                }
                // Completed, failed and canceled end the install; any other state is treated as a
                // progress report.
                val listener = InstallStatusListener { update ->
                    when (update.installState) {
                        ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED ->
                            onState(InstallState.Ready)

                        ModuleInstallStatusUpdate.InstallState.STATE_FAILED ->
                            onState(InstallState.Failed("install failed (${update.errorCode})"))

                        ModuleInstallStatusUpdate.InstallState.STATE_CANCELED ->
                            onState(InstallState.Failed("install canceled"))

                        else -> {
                            // Multiplying before dividing keeps the integer result: 3,000,000 of
                            // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. A missing
                            // progressInfo or a zero total gives 0 and avoids dividing by zero.
                            val progress = update.progressInfo?.let { info ->
                                if (info.totalBytesToDownload > 0) {
                                    (info.bytesDownloaded * 100 / info.totalBytesToDownload).toInt()
                                } else {
                                    0
                                }
                            } ?: 0
                            onState(InstallState.Installing(progress))
                        }
                    }
                }
                val request = ModuleInstallRequest.newBuilder()
                    .addApi(segmenter)
                    .setListener(listener)
                    .build()
                // This failure listener only covers the request itself being rejected; download
                // outcomes come through the status listener above.
                installClient.installModules(request)
                    .addOnFailureListener { error ->
                        Log.w(TAG, "installModules failed: ${error.message}")
                        onState(InstallState.Failed(error.message ?: "install failed"))
                    }
            }
            .addOnFailureListener { error ->
                Log.w(TAG, "areModulesAvailable failed: ${error.message}")
                onState(InstallState.Failed(error.message ?: "availability check failed"))
            }
    }

    /** Suspends until segmentation completes; returns every detected subject that has a confidence mask. */
    suspend fun segment(photo: Bitmap): List<CapturedSubject> {
        // A rotation of 0 treats the bitmap as upright, so mask and box coordinates are in the
        // bitmap's own orientation.
        val input = InputImage.fromBitmap(photo, 0)
        // Exactly one of the two task listeners resumes the continuation, carrying either the
        // subject list or the error.
        return suspendCancellableCoroutine { continuation ->
            segmenter.process(input)
                .addOnSuccessListener { result ->
                    val subjects = result.subjects.mapIndexedNotNull { index, mlSubject ->
                        val mask = mlSubject.confidenceMask ?: return@mapIndexedNotNull null
                        // The mask covers only the subject's bounding box, not the whole photo, so
                        // its size is the box size.
                        val width = mlSubject.width
                        val height = mlSubject.height
                        // Subjects with an empty box are dropped rather than building a zero-sized
                        // bitmap.
                        if (width <= 0 || height <= 0) return@mapIndexedNotNull null

                        val pixels = IntArray(width * height)
                        // Rewinding starts reading from the first mask value even if the buffer
                        // position was moved earlier.
                        mask.rewind()
                        for (i in pixels.indices) {
                            // Confidence 0..1 maps to alpha 0..255, so 0.5 gives 127; the clamp
                            // holds values outside that range to the edges.
                            val alpha = (mask.get() * 255).toInt().coerceIn(0, 255)
                            // The colour channels are fixed to white, so the alpha channel alone
                            // carries the cutout shape.
                            pixels[i] = Color.argb(alpha, 255, 255, 255)
                        }
                        val cutout = Bitmap.createBitmap(
                            pixels,
                            width,
                            height,
                            Bitmap.Config.ARGB_8888,
                        )
                        // id is the subject's index in the ML Kit result, so a dropped subject
                        // leaves a gap: if subject 1 has no mask, the ids are 0 and 2. The box's
                        // right and bottom edges are start plus size.
                        CapturedSubject(
                            id = index,
                            box = Rect(
                                mlSubject.startX,
                                mlSubject.startY,
                                mlSubject.startX + width,
                                mlSubject.startY + height,
                            ),
                            mask = cutout,
                        )
                    }
                    // If no subject qualifies, the list is empty and no exception is thrown.
                    continuation.resume(subjects)
                }
                .addOnFailureListener { error -> continuation.resumeWithException(error) }
        }
    }

    /**
     * Releases the segmenter shared by ensureInstalled and segment.
     */
    fun close() = segmenter.close()

    private companion object {
        // Tag used for the warnings logged when the availability check or the install request
        // fails.
        const val TAG = "SubjectSegmenterClient"
    }
}
