package com.team.visuall2.filter

import com.team.visuall2.core.Daltonizer

/**
 * 현재 적용할 보정 설정 전체.
 *
 * 보정 엔진([com.team.visuall2.core.Daltonizer])과 AGSL 엔진(`FilterRenderEffect`)이
 * 이 값을 읽어 적용한다.
 */
data class FilterProfile(
    val deficiency: Daltonizer.Deficiency,
    /** 교정 강도 0..100. */
    val severityPct: Int,
    /** 보정 적용 여부. */
    val enabled: Boolean,
    val source: FilterSource,
    val savedAtMs: Long,
    /**
     * 밴드별 매개변수(색상/채도/명도). 기본은 빈 맵으로,
     * AGSL 셰이더의 18밴드가 모두 항등으로 렌더링된다.
     */
    val hslByBand: Map<Int, BandHsl> = emptyMap(),
) {
    /** 교정 행렬 보간계수 0.0..1.0. */
    val severityFraction: Float get() = severityPct.coerceIn(0, 100) / 100f

    /**
     * If the band map is null at runtime despite its non-null type, this swaps in an empty map.
     * Otherwise it returns this same instance.
     */
    fun normalized(): FilterProfile = if (hslByBand == null) copy(hslByBand = emptyMap()) else this

    /**
     * Both defaults start disabled with no deficiency and full severity. Only the source differs.
     */
    companion object {
        /** 정상 모드 — 보정 없는 기본 설정. */
        fun normalDefault(nowMs: Long) = FilterProfile(
            deficiency = Daltonizer.Deficiency.NONE,
            severityPct = 100,
            enabled = false,
            source = FilterSource.NORMAL_RESULT,
            savedAtMs = nowMs,
        )

        /** 수동 조정용 기본 설정. */
        fun manualDefault(nowMs: Long) = FilterProfile(
            deficiency = Daltonizer.Deficiency.NONE,
            severityPct = 100,
            enabled = false,
            source = FilterSource.MANUAL,
            savedAtMs = nowMs,
        )
    }
}
