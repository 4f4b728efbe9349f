/*
 * Shows the eye test screen inside a tour scaffold and picks regular or verify mode from the
 * launching intent. verifyIntent packs a filter's settings into extras, and onCreate reads them
 * back once through verifyContext and verifyBands before composing. The resulting VerifyContext
 * decides whether the tour steps are shown and is also passed to EyeTestScreen. The band map
 * travels as four parallel arrays that share one entry order.
 */
package com.team.visuall2.eyetest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import com.team.visuall2.calibration.CalibrationActivity
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.BandHsl
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold

/**
 * Eye Test host. Two modes via the `verify_*` extras.
 *
 *   - regular (no extras): full CVD screening with the guided tour.
 *
 *   - verify (`verify_deficiency` present): re-runs the test against a given
 *     filter, without the guided tour.
 *
 * In both modes the calibrate action opens the Calibration screen and
 * finishes; back and a result finish the activity.
 */
class EyeTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val verify = verifyContext()
        setContent {
            TourScaffold(
                PageTours.KEY_EYE_TEST,
                // Verify mode shows no guided tour.
                steps = if (verify == null) PageTours.EYE_TEST else emptyList(),
            ) {
                EyeTestScreen(
                    onCalibrate = remember(this) { {
                        startActivity(Intent(this, CalibrationActivity::class.java))
                        // Finishing after starting calibration removes this activity from the back
                        // stack, so leaving calibration does not return here.
                        finish()
                    } },
                    onBack = remember(this) { { finish() } },
                    onResult = remember(this) { { finish() } },
                    verify = verify,
                )
            }
        }
    }

    /**
     * Returns null, meaning regular mode, when the extra is absent, when valueOf rejects the name
     * (runCatching turns its exception into null), or when the deficiency is NONE. Severity is a
     * clamped percentage scaled to 0..1: 35 gives 0.35, 150 gives 1.0, and a missing extra gives
     * 0.
     */
    private fun verifyContext(): VerifyContext? {
        val dName = intent.getStringExtra(EXTRA_VERIFY_DEFICIENCY) ?: return null
        val deficiency = runCatching { Daltonizer.Deficiency.valueOf(dName) }.getOrNull()
            ?: return null
        if (deficiency == Daltonizer.Deficiency.NONE) return null
        val severity = intent.getIntExtra(EXTRA_VERIFY_SEVERITY_PCT, 0).coerceIn(0, 100) / 100f
        val name = intent.getStringExtra(EXTRA_VERIFY_NAME) ?: "Filter"
        return VerifyContext(name, deficiency, severity, verifyBands())
    }

    /**
     * The result is all or nothing: any missing array or length mismatch drops every band
     * adjustment. For example, bands [2, 5] with hue [10, 20] maps band 2 to hue 10 and band 5 to
     * hue 20.
     */
    private fun verifyBands(): Map<Int, BandHsl> {
        val bands = intent.getIntArrayExtra(EXTRA_VERIFY_BANDS) ?: return emptyMap()
        val h = intent.getFloatArrayExtra(EXTRA_VERIFY_HUE) ?: return emptyMap()
        val s = intent.getFloatArrayExtra(EXTRA_VERIFY_SAT) ?: return emptyMap()
        val l = intent.getFloatArrayExtra(EXTRA_VERIFY_LUM) ?: return emptyMap()
        if (bands.size != h.size || bands.size != s.size || bands.size != l.size) return emptyMap()
        return bands.indices.associate { i -> bands[i] to BandHsl(h[i], s[i], l[i]) }
    }

    companion object {
        /**
         * These keys are private, so outside callers build the intent with verifyIntent rather
         * than setting extras by hand.
         */
        private const val EXTRA_VERIFY_DEFICIENCY = "verify_deficiency"
        private const val EXTRA_VERIFY_SEVERITY_PCT = "verify_severity_pct"
        private const val EXTRA_VERIFY_NAME = "verify_name"
        private const val EXTRA_VERIFY_BANDS = "verify_bands"
        private const val EXTRA_VERIFY_HUE = "verify_band_hue"
        private const val EXTRA_VERIFY_SAT = "verify_band_sat"
        private const val EXTRA_VERIFY_LUM = "verify_band_lum"

        /** Verify-mode launch intent carrying a filter's name, deficiency,
         *  severity and per-band HSL adjustments. */
        fun verifyIntent(
            context: Context,
            name: String,
            deficiency: Daltonizer.Deficiency,
            severityPct: Int,
            hslByBand: Map<Int, BandHsl>,
        ): Intent {
            // A single entries snapshot keeps all four arrays in the same order, so index i refers
            // to one band in each array, and verifyBands depends on that pairing. severityPct is
            // stored as given and is clamped only when read.
            val hslList = hslByBand.entries.toList()
            return Intent(context, EyeTestActivity::class.java)
                .putExtra(EXTRA_VERIFY_NAME, name)
                .putExtra(EXTRA_VERIFY_DEFICIENCY, deficiency.name)
                .putExtra(EXTRA_VERIFY_SEVERITY_PCT, severityPct)
                .putExtra(EXTRA_VERIFY_BANDS, hslList.map { it.key }.toIntArray())
                .putExtra(EXTRA_VERIFY_HUE, hslList.map { it.value.hue }.toFloatArray())
                .putExtra(EXTRA_VERIFY_SAT, hslList.map { it.value.saturation }.toFloatArray())
                .putExtra(EXTRA_VERIFY_LUM, hslList.map { it.value.luminance }.toFloatArray())
        }
    }
}
