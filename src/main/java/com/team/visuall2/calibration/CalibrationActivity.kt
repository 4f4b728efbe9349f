/*
 * Shows the screen-check wizard in Compose, keeping one CalibrationEngine per composition,
 * wrapping CalibrationScreen in the calibration page tour, and closing the activity when the
 * wizard finishes or is exited.
 */
package com.team.visuall2.calibration

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold

/**
 * `CalibrationActivity` — hosts the screen-check wizard and closes when the
 * wizard finishes or is dismissed.
 */
class CalibrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // remember keeps this engine and its step state across recompositions; a recreated
            // activity builds a new engine starting at Intro.
            val engine = remember { CalibrationEngine() }
            TourScaffold(PageTours.KEY_CALIBRATION, PageTours.CALIBRATION) {
                // Both callbacks call finish(), so completing and dismissing the wizard end the
                // activity the same way.
                CalibrationScreen(
                    engine = engine,
                    onFinished = { finish() },
                    onExit = { finish() },
                )
            }
        }
    }
}
