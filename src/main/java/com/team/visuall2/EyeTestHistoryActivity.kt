package com.team.visuall2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class EyeTestHistoryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the screen must handle insets itself.
        enableEdgeToEdge()
        setContent {
            EyeTestHistoryScreen({ finish() })
        }
    }
}
