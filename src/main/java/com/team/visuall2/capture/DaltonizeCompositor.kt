package com.team.visuall2.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.team.visuall2.capture.state.CapturedSubject
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect

/**
 * 피사체 마스크를 사용해 배경은 원본으로 두고 피사체 영역만 Daltonize 보정해 합성한다.
 */
// DaltonizeCompositor 객체의 role은 색각 보정 행렬과 마스크 기반 부분 합성을 담당하는 유틸 역할을 맡는다.
object DaltonizeCompositor {

    /**
     * [photo]에서 [subject] 바운딩 박스 안의 마스크 영역만 보정한 비트맵을 반환한다.
     * 박스가 비어 있으면 원본 복사본을 그대로 반환한다.
     * 배경은 원본 픽셀 그대로 유지된다.
     */
    fun apply(
        photo: Bitmap,
        subject: CapturedSubject,
        profile: FilterProfile,
    ): Bitmap {
        val output = photo.copy(Bitmap.Config.ARGB_8888, true)
        // Clamp the box to the photo bounds. For example, left -10 on a 100px-wide photo gives x0
        // = 0.
        val x0 = subject.box.left.coerceIn(0, photo.width)
        val y0 = subject.box.top.coerceIn(0, photo.height)
        val x1 = subject.box.right.coerceIn(0, photo.width)
        val y1 = subject.box.bottom.coerceIn(0, photo.height)
        val w = x1 - x0
        val h = y1 - y0
        // An empty or inverted box returns the unmodified mutable copy.
        if (w <= 0 || h <= 0) return output

        val subjectSrc = Bitmap.createBitmap(photo, x0, y0, w, h)
        val correctedSubject = correctRegion(subjectSrc, profile)
        // 마스크를 박스 영역 비트맵의 좌상단에 맞춰 DST_IN으로 합성
        val mask = subject.mask
        val maskPaint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        // DST_IN keeps corrected pixels only where the mask has alpha. The mask is drawn at 0,0,
        // so it must share the box's top-left origin.
        Canvas(correctedSubject).drawBitmap(mask, 0f, 0f, maskPaint)
        // Default SRC_OVER: areas the mask made transparent show the original photo underneath.
        Canvas(output).drawBitmap(correctedSubject, x0.toFloat(), y0.toFloat(), null)
        return output
    }

    /** 이미지 전체를 보정한다. */
    fun applyWhole(photo: Bitmap, profile: FilterProfile): Bitmap = correctRegion(photo, profile)

    /**
     * [source]의 모든 픽셀을 [profile] 필터로 변환한 새 Bitmap을 반환한다.
     * 원본 비트맵은 변경하지 않는다.
     */
    private fun correctRegion(source: Bitmap, profile: FilterProfile): Bitmap {
        // FilterRenderEffect가 처리할 수 있는 필터는 그쪽으로 위임
        if (FilterRenderEffect.canCorrectBitmap(profile)) {
            return FilterRenderEffect.correctBitmap(source, profile)
        }
        // Copy so callers always get a bitmap distinct from source.
        val matrix = daltonizeMatrix(profile) ?: return source.copy(Bitmap.Config.ARGB_8888, true)
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(
            source,
            0f,
            0f,
            Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) },
        )
        return result
    }

    private fun daltonizeMatrix(profile: FilterProfile): ColorMatrix? {
        // Written as !(x > 0f) so that NaN severity is also treated as no correction.
        if (profile.deficiency == Daltonizer.Deficiency.NONE || !(profile.severityFraction > 0f)) return null
        return Daltonizer.buildCorrectionMatrix(
            profile.deficiency,
            profile.severityFraction,
        )
    }
}
