/*
 * Runs one AGSL shader that shifts hue, saturation and lightness per hue band and then applies a
 * colour-deficiency correction matrix with an offset, all from a FilterProfile. build compiles the
 * shader and configure fills its uniforms from the profile; bandChannelArrays exposes the same
 * three band arrays. correctBitmap pushes a bitmap through that effect in an offscreen RenderNode
 * and HardwareRenderer pass into an ImageReader, then copies the frame back to a mutable ARGB_8888
 * bitmap. An absent or zero band entry and a NONE deficiency both leave pixels unchanged.
 */
package com.team.visuall2.filter

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Build

import com.team.visuall2.core.Daltonizer

/**
 * 보정 엔진 — 파일 역할: 공용 AGSL 셰이더로 밴드별 HSL과 Daltonize를 적용한다.
 *
 * 셰이더는 18개 밴드의 색상/밝기/채도 조정과 색약 보정을 하나의 RGB 패스에서 적용한다.
 * 공간적 상태 없이 픽셀별 HSL만 사용하므로 동일 RGB 신호는 동일 결과를 받는다.
 */
object FilterRenderEffect {

    /**
     * 중립이 아닌 밴드 조정이 하나라도 있는지. 색약 종류는 보지 않는다.
     */
    fun hasVibrance(profile: FilterProfile?): Boolean =
        profile?.hslByBand?.any { (_, b) -> !b.isNeutral } == true

    /**
     * API 33 이상이고 밴드 조정이 있을 때만 비트맵 보정 경로를 사용할 수 있다.
     */
    fun canCorrectBitmap(profile: FilterProfile?): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasVibrance(profile)

    /** 프로파일을 적용하는 렌더 효과를 만든다. */
    fun build(profile: FilterProfile): RenderEffect =
        RenderEffect.createRuntimeShaderEffect(RuntimeShader(AGSL).also { configure(it, profile) }, "content")

    /**
     * 렌더 노드 1회 패스로 [source]를 보정하여 ARGB_8888 비트맵으로 반환한다.
     *
     * 적용 순서는 밴드 HSL → 색약 보정이다. 결과를 얻지 못하면 원본의 복사본을 반환한다.
     */
    fun correctBitmap(source: Bitmap, profile: FilterProfile): Bitmap {
        val w = source.width
        val h = source.height
        // GPU 샘플링/출력 전용 버퍼.
        val reader = ImageReader.newInstance(
            w, h, PixelFormat.RGBA_8888, 1,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
        )
        // The node covers the full bitmap so the effect samples every source pixel.
        val node = RenderNode("daltonize")
        node.setPosition(0, 0, w, h)
        node.setRenderEffect(build(profile))
        // The renderer draws into the reader's surface, whose single image slot holds this one
        // frame.
        val renderer = HardwareRenderer()
        renderer.setSurface(reader.surface)
        renderer.setContentRoot(node)
        var result: Bitmap? = null
        // Drawing the source inside the recording makes it the shader's content input.
        val canvas = node.beginRecording()
        canvas.drawBitmap(source, 0f, 0f, null) // 셰이더 content 입력
        node.endRecording()
        // Waiting for present lets acquireNextImage below return the finished frame.
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        val image = reader.acquireNextImage()
        // If the image has no hardware buffer, result stays null and the fallback copy is
        // returned.
        image.hardwareBuffer?.let { hb ->
            val hw = Bitmap.wrapHardwareBuffer(hb, ColorSpace.get(ColorSpace.Named.SRGB))
            // The wrapped bitmap is GPU-backed and is not used after this point; the mutable copy
            // is taken before the buffer is closed.
            result = hw?.copy(Bitmap.Config.ARGB_8888, true) // 복사본만 CPU 경로로 나간다
            hb.close()
        }
        // These releases happen only after the copy, so the returned bitmap does not depend on
        // them.
        image.close()
        renderer.destroy()
        node.discardDisplayList()
        reader.close()
        return result ?: source.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Uniform names must match the declarations in AGSL; the three band arrays feed the shader's
     * 18-entry arrays.
     */
    private fun configure(shader: RuntimeShader, profile: FilterProfile) {
        shader.setFloatUniform("dalton", daltonColumnMajor(profile))
        shader.setFloatUniform("daltonOffset", daltonOffset(profile))
        shader.setFloatUniform("hueShift", bandChannel(profile) { it.hue * HUE_SHIFT_RANGE })
        shader.setFloatUniform("satAdjust", bandChannel(profile) { it.saturation })
        shader.setFloatUniform("lumAdjust", bandChannel(profile) { it.luminance })
    }

    /**
     * Turns the row-major 4x5 array into a column-major float4x4 and leaves out the fifth column;
     * for example ca[5] (row 1, col 0) lands in m[1].
     */
    private fun daltonColumnMajor(profile: FilterProfile): FloatArray {
        val ca = correctionArray(profile) // 4x5(20), Daltonizer.buildCorrectionMatrix().array와 동일 규약
        return FloatArray(16).also { m ->
            for (col in 0..3) for (row in 0..3) m[col * 4 + row] = ca[row * 5 + col]
        }
    }

    /**
     * The fifth column holds the offsets; dividing by 255 brings them to the shader's 0..1 range,
     * so 51 becomes 0.2.
     */
    private fun daltonOffset(profile: FilterProfile): FloatArray {
        val ca = correctionArray(profile)
        return floatArrayOf(ca[4] / 255f, ca[9] / 255f, ca[14] / 255f, ca[19] / 255f) // 이동열, /255
    }

    /**
     * A NONE deficiency, or a severity that clamps to 0 (for example -5), gives the identity and
     * so no correction; 150 clamps to 1.0.
     */
    private fun correctionArray(profile: FilterProfile): FloatArray =
        if (profile.deficiency == Daltonizer.Deficiency.NONE || profile.severityFraction <= 0f) IDENTITY_MATRIX
        else Daltonizer.buildCorrectionMatrix(profile.deficiency, profile.severityFraction).array

    // 셰이더에 넘기는 밴드별 색상/채도/명도 배열.
    fun bandChannelArrays(
        profile: FilterProfile,
    ): Triple<FloatArray, FloatArray, FloatArray> = Triple(
        bandChannel(profile) { it.hue * HUE_SHIFT_RANGE },
        bandChannel(profile) { it.saturation },
        bandChannel(profile) { it.luminance },
    )

    /**
     * A band missing from hslByBand yields 0, which the shader treats as no change: hue plus 0,
     * and saturation and lightness times 1.
     */
    private fun bandChannel(profile: FilterProfile, select: (BandHsl) -> Float): FloatArray =
        FloatArray(FilterPreview.BAND_COUNT) { i -> profile.hslByBand[i]?.let(select) ?: 0f }

    /**
     * Row-major 4x5 with a zero offset column, the same layout correctionArray expects.
     */
    private val IDENTITY_MATRIX = floatArrayOf(
        1f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )

    /**
     * The shader measures hue in turns from 0 to 1 and wraps with fract, so a hue value of 1
     * becomes a 0.5 shift, half the hue circle.
     */
    private const val HUE_SHIFT_RANGE = 0.5f

    /**
     * main rounds the hue to the nearest of 18 bands and wraps it, so h=0.99 gives
     * floor(17.82+0.5)=18, which becomes band 0. The source alpha is written back unchanged, so
     * the matrix's alpha row never reaches the output. A saturation adjust of -1 turns the pixel
     * grey.
     */
    private const val AGSL = """
        uniform shader content;
        uniform float4x4 dalton;
        uniform float4 daltonOffset;
        uniform float hueShift[18];
        uniform float satAdjust[18];
        uniform float lumAdjust[18];

        // RGB <-> HSL so the luminance channel maps to perceived lightness.
        float3 rgb2hsl(float3 c) {
            float maxc = max(c.r, max(c.g, c.b));
            float minc = min(c.r, min(c.g, c.b));
            float l = (maxc + minc) * 0.5;
            float h = 0.0;
            float s = 0.0;
            float d = maxc - minc;
            if (d > 1.0e-5) {
                s = l > 0.5 ? d / (2.0 - maxc - minc) : d / (maxc + minc);
                if (maxc == c.r) h = (c.g - c.b) / d + (c.g < c.b ? 6.0 : 0.0);
                else if (maxc == c.g) h = (c.b - c.r) / d + 2.0;
                else h = (c.r - c.g) / d + 4.0;
                h = h / 6.0;
            }
            return float3(h, s, l);
        }

        float hue2rgb(float p, float q, float t) {
            if (t < 0.0) t += 1.0;
            if (t > 1.0) t -= 1.0;
            if (t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;
            if (t < 1.0 / 2.0) return q;
            if (t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;
            return p;
        }

        float3 hsl2rgb(float3 c) {
            float h = c.x;
            float s = c.y;
            float l = c.z;
            if (s < 1.0e-5) return float3(l, l, l);
            float q = l < 0.5 ? l * (1.0 + s) : l + s - l * s;
            float p = 2.0 * l - q;
            return float3(
                hue2rgb(p, q, h + 1.0 / 3.0),
                hue2rgb(p, q, h),
                hue2rgb(p, q, h - 1.0 / 3.0)
            );
        }

        half4 main(float2 coord) {
            half4 src = content.eval(coord);
            float alpha = float(src.a);
            float3 hsl = rgb2hsl(float3(src.rgb));
            float bands = float(18);
            int band = int(floor(hsl.x * bands + 0.5));
            band = band - int(floor(float(band) / bands)) * int(bands);
            // AGSL forbids indexing an array with a non-constant index, so walk
            // the bands with a constant loop index and pick the matching one.
            float dHue = 0.0;
            float dSat = 0.0;
            float dLum = 0.0;
            for (int i = 0; i < 18; i++) {
                if (i == band) {
                    dHue = hueShift[i];
                    dSat = satAdjust[i];
                    dLum = lumAdjust[i];
                }
            }
            hsl.x = fract(hsl.x + dHue);
            hsl.y = clamp(hsl.y * (1.0 + dSat), 0.0, 1.0);
            hsl.z = clamp(hsl.z * (1.0 + dLum), 0.0, 1.0);
            float3 adjusted = hsl2rgb(hsl);
            float4 corrected = dalton * float4(adjusted, alpha);
            float3 rgb = clamp(corrected.rgb + daltonOffset.rgb, 0.0, 1.0);
            return half4(half3(rgb), src.a);
        }
    """
}
