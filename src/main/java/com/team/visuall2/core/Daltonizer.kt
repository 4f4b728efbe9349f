package com.team.visuall2.core

import android.graphics.ColorMatrix

/**
 * 색각 보정 엔진 — 파일 역할: 색약 시뮬레이션 행렬과 Daltonize 보정 행렬을 만든다.
 *
 * Simulation uses the Machado, Oliveira & Fernandes (2009) dichromat matrices at severity 1.0.
 * Correction is the classic daltonize step `C = I + E·(I − S)`: the error the viewer can't see is
 * shifted into channels they can. Severity is a 0..1 fraction (FilterProfile.severityFraction)
 * and interpolates linearly from the identity. Every matrix has zero offsets, so the fifth column
 * is trivially on the 0..255 scale that ColorMatrix and FilterRenderEffect expect.
 */
object Daltonizer {

    /** The cone type a profile corrects or simulates. NONE means no deficiency. */
    enum class Deficiency { NONE, PROTAN, DEUTAN, TRITAN }

    // 3x3 row-major RGB matrices. Rows are output R, G, B.
    private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    private val SIM_PROTAN = floatArrayOf(
        0.152286f, 1.052583f, -0.204868f,
        0.114503f, 0.786281f, 0.099216f,
        -0.003882f, -0.048116f, 1.051998f,
    )
    private val SIM_DEUTAN = floatArrayOf(
        0.367322f, 0.860646f, -0.227968f,
        0.280085f, 0.672501f, 0.047413f,
        -0.011820f, 0.042940f, 0.968881f,
    )
    private val SIM_TRITAN = floatArrayOf(
        1.255528f, -0.076749f, -0.178779f,
        -0.078411f, 0.930809f, 0.147602f,
        0.004733f, 0.691367f, 0.303900f,
    )

    /** Error shift for red/green loss: the lost red error goes into green and blue. */
    private val SHIFT_RED_GREEN = floatArrayOf(0f, 0f, 0f, 0.7f, 1f, 0f, 0.7f, 0f, 1f)

    /** Error shift for blue loss: the lost blue error goes into red and green. */
    private val SHIFT_BLUE = floatArrayOf(1f, 0f, 0.7f, 0f, 1f, 0.7f, 0f, 0f, 0f)

    /**
     * The correction for [d] at [severity] (0..1): identity for NONE or 0, full daltonisation at 1.
     */
    fun buildCorrectionMatrix(d: Deficiency, severity: Float): ColorMatrix =
        toColorMatrix(lerpIdentity(fullCorrection(d), fraction(severity)))

    /** How [d] looks at [severity] (0..1): identity at 0, full dichromacy at 1. */
    fun buildSimulationMatrix(d: Deficiency, severity: Float): ColorMatrix =
        toColorMatrix(lerpIdentity(simulationFor(d), fraction(severity)))

    /** One 0..255 colour as seen with [d] at [severity], clamped to 0..255. */
    fun simulate(d: Deficiency, severity: Float, r: Int, g: Int, b: Int): Triple<Int, Int, Int> {
        val m = lerpIdentity(simulationFor(d), fraction(severity))
        fun ch(row: Int): Int =
            Math.round(m[row * 3] * r + m[row * 3 + 1] * g + m[row * 3 + 2] * b).coerceIn(0, 255)
        return Triple(ch(0), ch(1), ch(2))
    }

    private fun simulationFor(d: Deficiency): FloatArray = when (d) {
        Deficiency.NONE -> IDENTITY
        Deficiency.PROTAN -> SIM_PROTAN
        Deficiency.DEUTAN -> SIM_DEUTAN
        Deficiency.TRITAN -> SIM_TRITAN
    }

    /** `I + E·(I − S)`. NONE has S = I, so it stays the identity. */
    private fun fullCorrection(d: Deficiency): FloatArray {
        val s = simulationFor(d)
        val e = if (d == Deficiency.TRITAN) SHIFT_BLUE else SHIFT_RED_GREEN
        val err = FloatArray(9) { i -> IDENTITY[i] - s[i] }
        return FloatArray(9) { i ->
            val row = i / 3
            val col = i % 3
            IDENTITY[i] + (0..2).sumOf { k -> (e[row * 3 + k] * err[k * 3 + col]).toDouble() }.toFloat()
        }
    }

    /** Severity as a 0..1 fraction; NaN and negatives count as 0. */
    private fun fraction(severity: Float): Float = if (severity > 0f) minOf(severity, 1f) else 0f

    private fun lerpIdentity(m: FloatArray, t: Float): FloatArray =
        FloatArray(9) { i -> IDENTITY[i] + (m[i] - IDENTITY[i]) * t }

    /** 3x3 RGB into a 4x5 ColorMatrix: alpha passes through and offsets are 0. */
    private fun toColorMatrix(m: FloatArray): ColorMatrix = ColorMatrix(
        floatArrayOf(
            m[0], m[1], m[2], 0f, 0f,
            m[3], m[4], m[5], 0f, 0f,
            m[6], m[7], m[8], 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ),
    )
}
