/*
 * Hosts the filter settings screen inside the guided-tour scaffold for the filter page, and
 * finishes the activity when that screen calls its back callback.
 */
package com.team.visuall2.filter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold

class FilterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TourScaffold(pageKey = PageTours.KEY_FILTER, steps = PageTours.FILTER) {
                FilterScreen(onBack = { finish() })
            }
        }
    }
}
