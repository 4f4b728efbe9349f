/*
 * Re-encodes a video's picture through a CPU copy of the screen filter and passes its audio
 * through untouched. export opens the output, picks the first video track, sets up a decoder for
 * it and an H.264 encoder of the same size, and adds every audio track to the muxer. transcode
 * then moves samples from extractor to decoder, through PixelFilter, into the encoder and on to
 * the muxer, starting the muxer when the encoder reports its format. Only after that does
 * copyTrack copy the audio samples. Frames are reached through Plane views over either the codec's
 * Image or its raw buffer, and everything opened is released in the finally block.
 */
package com.team.visuall2.util.export

import android.content.Context
import android.graphics.ColorMatrix
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Writes a filtered copy of a video as MP4: the video track is decoded frame by frame, every pixel
 * goes through the same filter as the screen's shader (the band tuning, then the correction
 * [matrix]), and the frames are encoded again as H.264. Audio tracks are copied as they are.
 */
object VideoFilterExporter {

    /**
     * How long, in microseconds, each dequeue call waits; one that times out returns a negative
     * index rather than blocking longer.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Number of hue bands: hueShift, satAdjust and lumAdjust each need at least this many entries,
     * since PixelFilter reads indices 0 to 17.
     */
    private const val BANDS = 18

    /**
     * Returns false when dest can't be opened or src has no video track. Exceptions from the
     * extractor, codecs or muxer propagate after the finally block has released what was created.
     * The band arrays are indexed by hue band, and matrix is the correction applied after the
     * tuning.
     */
    fun export(
        context: Context,
        src: Uri,
        dest: Uri,
        matrix: ColorMatrix,
        hueShift: FloatArray,
        satAdjust: FloatArray,
        lumAdjust: FloatArray,
    ): Boolean {
        // Opened "rw" because MediaMuxer writes through the raw descriptor; it is closed last in
        // finally, after the muxer that writes to it is released.
        val output = context.contentResolver.openFileDescriptor(dest, "rw") ?: return false
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, src, null)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // Only the first track whose MIME type begins with video/ is transcoded; any further
            // video tracks are neither transcoded nor copied.
            val video = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            if (video < 0) return false
            val source = formats[video]
            val width = source.getInteger(MediaFormat.KEY_WIDTH)
            val height = source.getInteger(MediaFormat.KEY_HEIGHT)
            // The decoder is configured with the track's own format, so its type, size and codec
            // data come from the container; with no output surface, decoded frames come back in
            // buffers the filter can read.
            decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(source, null, null, 0)
            decoder.start()
            // The output keeps the source's frame size and asks for flexible YUV 4:2:0 input, so
            // transcode can write through getInputImage when the encoder offers it.
            val target = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // Without a bitrate in the source, 4 bits per pixel per second are used: 1280×720
                // gets 3,686,400 bit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, source.intOr(MediaFormat.KEY_BIT_RATE, width * height * 4))
                setInteger(MediaFormat.KEY_FRAME_RATE, source.intOr(MediaFormat.KEY_FRAME_RATE, 30))
                // A key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder.configure(target, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val mux = MediaMuxer(output.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            // Frames are filtered in their stored orientation and never turned, so the rotation is
            // handed on to the muxer as a hint.
            if (source.containsKey(MediaFormat.KEY_ROTATION)) mux.setOrientationHint(source.getInteger(MediaFormat.KEY_ROTATION))
            // The muxer takes every track before it starts: the audio ones now, the video once the
            // encoder names its format.
            val audio = formats.indices
                .filter { formats[it].getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                .associateWith { mux.addTrack(formats[it]) }
            val filter = PixelFilter(matrix, hueShift, satAdjust, lumAdjust)
            // Video goes first because the muxer only starts once transcode adds the encoder's
            // track; audio samples can only be written after that.
            transcode(extractor, video, decoder, encoder, mux, width, height, filter)
            // Each audio track is read again from its start, since transcode has taken the
            // extractor to the end of the file.
            for ((track, muxTrack) in audio) copyTrack(extractor, track, formats[track], mux, muxTrack)
            mux.stop()
            return true
        } finally {
            // Each is nullable because an exception during set-up can come before it is created.
            decoder?.release()
            encoder?.release()
            muxer?.release()
            extractor.release()
            output.close()
        }
    }

    /**
     * Each pass of one loop feeds one compressed sample to the decoder, takes at most one decoded
     * frame, filters it into an encoder input, and drains what the encoder has ready. End of
     * stream passes from the extractor to the decoder, from the decoder's output to the encoder,
     * and from the encoder's output out of the loop.
     */
    private fun transcode(
        extractor: MediaExtractor,
        track: Int,
        decoder: MediaCodec,
        encoder: MediaCodec,
        muxer: MediaMuxer,
        width: Int,
        height: Int,
        filter: PixelFilter,
    ) {
        // With only this track selected, readSampleData returns its samples alone; copyTrack
        // selects the audio tracks the same way later.
        extractor.selectTrack(track)
        val decodedInfo = MediaCodec.BufferInfo()
        val encodedInfo = MediaCodec.BufferInfo()
        // The decoder's latest reported format, used to lay out raw buffers when no Image is
        // given; null until INFO_OUTPUT_FORMAT_CHANGED arrives.
        var frameFormat: MediaFormat? = null
        // Set when the encoder's output format is added to the muxer in drain.
        var muxTrack = -1
        var inputDone = false
        // decoded turns true when the decoder emits end of stream, encoded when the encoder does;
        // encoded ends both drain and the main loop.
        var decoded = false
        var encoded = false

        // Hands the encoded samples to the muxer until the encoder has none ready.
        fun drain() {
            while (!encoded) {
                // Until the decoder is finished this polls without waiting, so feeding the decoder
                // isn't held up; after that only output remains, and each call waits up to
                // TIMEOUT_US.
                val index = encoder.dequeueOutputBuffer(encodedInfo, if (decoded) TIMEOUT_US else 0)
                // INFO_TRY_AGAIN_LATER and other negative codes leave drain and hand control back
                // to the caller.
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The single video track is added here and the muxer started, which works
                        // because export added the audio tracks beforehand.
                        muxTrack = muxer.addTrack(encoder.outputFormat)
                        muxer.start()
                    }
                    index >= 0 -> {
                        // The codec's set-up data already travels in its output format.
                        val config = encodedInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (!config && encodedInfo.size > 0) {
                            muxer.writeSampleData(muxTrack, encoder.getOutputBuffer(index)!!, encodedInfo)
                        }
                        encoder.releaseOutputBuffer(index, false)
                        // Set from every output buffer's flags, so it turns true only on the
                        // buffer carrying end of stream.
                        encoded = encodedInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    }
                    else -> return
                }
            }
        }

        // Waits for a free encoder input, draining the encoder's output in between so that unread
        // output doesn't keep inputs from being freed.
        fun encoderInput(): Int {
            var index = encoder.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain()
                index = encoder.dequeueInputBuffer(TIMEOUT_US)
            }
            return index
        }

        while (!encoded) {
            if (!inputDone) {
                // When no decoder input is free, this pass skips feeding and goes on to the
                // decoder's output.
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    // A negative size means the selected track has no samples left: an empty
                    // buffer flagged end of stream tells the decoder to flush.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // The sample time comes back in decodedInfo.presentationTimeUs and is
                        // passed on with the filtered frame.
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!decoded) {
                val index = decoder.dequeueOutputBuffer(decodedInfo, TIMEOUT_US)
                // Kept so raw decoder buffers are read with their current stride and colour
                // format.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) frameFormat = decoder.outputFormat
                if (index >= 0) {
                    // Empty buffers, such as one carrying only end of stream, are neither filtered
                    // nor sent on.
                    if (decodedInfo.size > 0) {
                        // Prefers the Image view, which gives each plane its own stride, and falls
                        // back to laying out the raw buffer from the decoder's format.
                        val from = decoder.getOutputImage(index)?.let(::frameOf)
                            ?: frameOf(decoder.getOutputBuffer(index)!!, frameFormat ?: decoder.outputFormat, width, height)
                        val into = encoderInput()
                        // The same choice for the encoder's input, whose raw layout is described
                        // by inputFormat.
                        val to = encoder.getInputImage(into)?.let(::frameOf)
                            ?: frameOf(encoder.getInputBuffer(into)!!, encoder.inputFormat, width, height)
                        filter.frame(from, to, width, height)
                        // to.size is the nominal 4:2:0 size: for a 640×480 Image it queues 460,800
                        // bytes, and for a raw buffer it is stride × slice height × 3/2.
                        encoder.queueInputBuffer(into, 0, to.size, decodedInfo.presentationTimeUs, 0)
                    }
                    // Released without rendering, as the decoder has no output surface.
                    decoder.releaseOutputBuffer(index, false)
                    if (decodedInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decoded = true
                        // The encoder gets its own end-of-stream marker carrying the last
                        // timestamp, so it flushes and eventually sets encoded.
                        encoder.queueInputBuffer(encoderInput(), 0, 0, decodedInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    }
                }
            }
            // Runs on every pass so encoded samples don't pile up; once decoded is true, each
            // dequeue in it waits.
            drain()
        }
        // Deselected so that each later copyTrack reads only its own audio track.
        extractor.unselectTrack(track)
    }

    /**
     * Copies compressed samples from the extractor straight to the muxer without decoding, keeping
     * timestamps and marking sync samples as key frames.
     */
    private fun copyTrack(extractor: MediaExtractor, track: Int, format: MediaFormat, muxer: MediaMuxer, muxTrack: Int) {
        extractor.selectTrack(track)
        // Rewinds because the extractor is past the end after the video pass.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // Sized by the track's largest sample when the container gives one, else 1 shl 20 =
        // 1,048,576 bytes; the one buffer is reused for every sample.
        val buffer = ByteBuffer.allocate(format.intOr(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20))
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            // Offset 0 matches where readSampleData was told to fill the buffer.
            info.set(0, size, extractor.sampleTime, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(muxTrack, buffer, info)
            extractor.advance()
        }
        extractor.unselectTrack(track)
    }

    /**
     * Reads an int key only when present, since MediaFormat.getInteger throws for a missing key.
     */
    private fun MediaFormat.intOr(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default

    /** One plane of a YUV 4:2:0 frame, wherever its samples lie in [buffer]. */
    private class Plane(val buffer: ByteBuffer, val start: Int, val rowStride: Int, val pixelStride: Int) {
        /**
         * Absolute indexing leaves the buffer's position untouched; the mask turns the signed byte
         * into 0..255.
         */
        operator fun get(x: Int, y: Int): Int = buffer.get(start + y * rowStride + x * pixelStride).toInt() and 0xFF
        operator fun set(x: Int, y: Int, value: Int) {
            // Clamps before storing, so filter results such as -3 or 260 become 0 and 255.
            buffer.put(start + y * rowStride + x * pixelStride, value.coerceIn(0, 255).toByte())
        }
    }

    /** Y, U and V planes, and the bytes the frame takes. */
    private class Frame(val y: Plane, val u: Plane, val v: Plane, val size: Int)

    private fun frameOf(image: Image): Frame {
        /**
         * Image planes come as Y, U, V, each with its own buffer starting at 0; destructuring
         * takes the first three.
         */
        val (y, u, v) = image.planes.map { Plane(it.buffer, 0, it.rowStride, it.pixelStride) }
        /**
         * The nominal 4:2:0 byte count rather than the sum of plane buffers; for 320×240 it is
         * 115,200.
         */
        return Frame(y, u, v, image.width * image.height * 3 / 2)
    }

    /** A codec buffer in the layout its format names: semi-planar (Y, then UV pairs) or planar (Y, U, V). */
    private fun frameOf(buffer: ByteBuffer, format: MediaFormat, width: Int, height: Int): Frame {
        // With no stride or slice height from the codec, rows are taken as tightly packed: stride
        // = width, slice height = height.
        val stride = format.intOr(MediaFormat.KEY_STRIDE, width)
        val lumaSize = stride * format.intOr(MediaFormat.KEY_SLICE_HEIGHT, height)
        // Planes are addressed from the buffer's current position, so an offset already set on it
        // is respected.
        val start = buffer.position()
        // Any other colour format, including none (0), is read as planar.
        val semiPlanar = format.intOr(MediaFormat.KEY_COLOR_FORMAT, 0) ==
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        val y = Plane(buffer, start, stride, 1)
        return if (semiPlanar) {
            // Semi-planar: one chroma plane after the luma with U at even and V at odd bytes, both
            // stepping by 2; a chroma row holds width/2 pairs, so it is stride bytes long.
            Frame(y, Plane(buffer, start + lumaSize, stride, 2), Plane(buffer, start + lumaSize + 1, stride, 2), lumaSize * 3 / 2)
        } else {
            // Planar: a quarter-size U plane, then V, each with half the stride; with stride 640
            // and slice height 480, U starts 307,200 bytes in and V at 384,000.
            Frame(y, Plane(buffer, start + lumaSize, stride / 2, 1), Plane(buffer, start + lumaSize * 5 / 4, stride / 2, 1), lumaSize * 3 / 2)
        }
    }

    /**
     * The screen shader's arithmetic on the CPU: the pixel's hue band gets its hue shift and its
     * saturation and lightness scaled, then the correction matrix (row-major 4×5 on 0..255) applies.
     */
    private class PixelFilter(
        matrix: ColorMatrix,
        private val hueShift: FloatArray,
        private val satAdjust: FloatArray,
        private val lumAdjust: FloatArray,
    ) {
        /**
         * The ColorMatrix's 20 floats, read row by row in pixel: output channel r uses m[5r] to
         * m[5r+4].
         */
        private val m = matrix.array
        /**
         * Decided once per export: when every band's adjustments are zero, the HSL round trip in
         * tune is skipped for every pixel.
         */
        private val tunesBands = (0 until BANDS).any { hueShift[it] != 0f || satAdjust[it] != 0f || lumAdjust[it] != 0f }
        /**
         * Scratch space shared by pixel, tune and frame and reused for every pixel, so it holds
         * one pixel's values at a time.
         */
        private val rgb = FloatArray(3)

        /** Filters [from] into [to]; each 2×2 block's four pixels share one chroma sample. */
        fun frame(from: Frame, to: Frame, width: Int, height: Int) {
            // Loops over chroma blocks. (n+1)/2 rounds up, so an odd size still covers its last
            // row or column: width 5 gives blocks 0, 1 and 2.
            for (by in 0 until (height + 1) / 2) for (bx in 0 until (width + 1) / 2) {
                // Centred chroma of the block's shared sample; the same u and v feed all pixels of
                // the block.
                val u = from.u[bx, by] - 128
                val v = from.v[bx, by] - 128
                var uSum = 0f
                var vSum = 0f
                var count = 0
                // The minOf bounds clip blocks at odd edges, so count is 1, 2 or 4.
                for (y in by * 2 until minOf(by * 2 + 2, height)) for (x in bx * 2 until minOf(bx * 2 + 2, width)) {
                    // BT.601 video range, the usual for camera and phone video.
                    val luma = 1.164f * (from.y[x, y] - 16)
                    // With u = v = 0, Y 16 gives black and Y 235 gives about 255 in each channel;
                    // the filtered result lands in rgb on 0..255.
                    pixel(luma + 1.596f * v, luma - 0.813f * v - 0.391f * u, luma + 2.018f * u)
                    val (r, g, b) = rgb
                    // Back to video-range luma: white (255, 255, 255) gives about 235, black 16.
                    to.y[x, y] = (0.257f * r + 0.504f * g + 0.098f * b + 16f).roundToInt()
                    // U and V are summed over the block's pixels and averaged below, so the new
                    // chroma reflects every filtered pixel, not just one.
                    uSum += -0.148f * r - 0.291f * g + 0.439f * b + 128f
                    vSum += 0.439f * r - 0.368f * g - 0.071f * b + 128f
                    count++
                }
                // Dividing by count rather than 4 keeps clipped edge blocks right.
                to.u[bx, by] = (uSum / count).roundToInt()
                to.v[bx, by] = (vSum / count).roundToInt()
            }
        }

        /** Filters one pixel (0..255 channels) into [rgb]. */
        private fun pixel(red: Float, green: Float, blue: Float) {
            // Clamped first because the YUV conversion can overshoot: Y 255 with neutral chroma
            // gives about 278.
            rgb[0] = red.coerceIn(0f, 255f) / 255f
            rgb[1] = green.coerceIn(0f, 255f) / 255f
            rgb[2] = blue.coerceIn(0f, 255f) / 255f
            // Tuning works on 0..1 and the matrix on 0..255, hence the scaling on both sides.
            if (tunesBands) tune()
            val r = rgb[0] * 255f
            val g = rgb[1] * 255f
            val b = rgb[2] * 255f
            // Only the three colour rows are used; alpha enters as a constant 255 times m[k+3],
            // and m[k+4] is an offset on the 0..255 scale.
            for (row in 0..2) {
                val k = row * 5
                // Reads the saved r, g and b rather than rgb, so rows already written don't feed
                // the rows after them.
                rgb[row] = (m[k] * r + m[k + 1] * g + m[k + 2] * b + m[k + 3] * 255f + m[k + 4]).coerceIn(0f, 255f)
            }
        }

        /** The band tuning on [rgb] (0..1), through hue, saturation and lightness. */
        private fun tune() {
            val (r, g, b) = rgb
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            val l = (max + min) / 2f
            var h = 0f
            var s = 0f
            val d = max - min
            // Near-grey pixels keep hue 0 and saturation 0, so they fall into band 0, and unless
            // their saturation is raised, only their lightness changes.
            if (d > 1e-5f) {
                s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
                h = when (max) {
                    r -> (g - b) / d + (if (g < b) 6f else 0f)
                    g -> (b - r) / d + 2f
                    else -> (r - g) / d + 4f
                } / 6f
            }
            // Bands are centred on multiples of 1/18: adding 0.5 rounds to the nearest, and
            // floorMod folds the top back to 0, so hue 0.98 gives floor(18.14) = 18, which is band
            // 0.
            val band = Math.floorMod(floor(h * BANDS + 0.5f).toInt(), BANDS)
            h += hueShift[band]
            // Wraps the shifted hue back into 0..1: 0.95 + 0.1 becomes 0.05, and -0.02 becomes
            // 0.98.
            h -= floor(h)
            // An adjustment of -1 removes the band's saturation; +0.5 raises it by half, capped at
            // 1.
            s = (s * (1f + satAdjust[band])).coerceIn(0f, 1f)
            val light = (l * (1f + lumAdjust[band])).coerceIn(0f, 1f)
            // Without saturation the colour is a grey at the new lightness.
            if (s < 1e-5f) {
                rgb.fill(light)
                return
            }
            // q and p are the top and bottom of the channel range; each channel then reads the hue
            // offset by a third of a turn.
            val q = if (light < 0.5f) light * (1f + s) else light + s - light * s
            val p = 2f * light - q
            rgb[0] = hueToRgb(p, q, h + 1f / 3f)
            rgb[1] = hueToRgb(p, q, h)
            rgb[2] = hueToRgb(p, q, h - 1f / 3f)
        }

        private fun hueToRgb(p: Float, q: Float, hue: Float): Float {
            // One wrap is enough, as h lies in 0..1 and the offsets are ±1/3.
            val t = if (hue < 0f) hue + 1f else if (hue > 1f) hue - 1f else hue
            return when {
                t < 1f / 6f -> p + (q - p) * 6f * t
                t < 1f / 2f -> q
                t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
                else -> p
            }
        }
    }
}
