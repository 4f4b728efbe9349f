package com.team.visuall2.eyetest

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.team.visuall2.util.AppTheme

// Palette for the eye-test composables; falls back to the light palette.
private val LocalEyePalette = compositionLocalOf { LightPalette }

@Composable
private fun ScoreRow(label: String, value: String, percent: Int, inconclusive: Boolean) {
    // Colours follow the nearest provided LocalEyePalette, or LightPalette when none is provided.
    val p = LocalEyePalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.score, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The label is always shown upper-cased, whatever case the caller passes.
            Text(
                label.uppercase(),
                color = p.textSecondary,
                fontSize = 11.sp,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(4.dp))
            // Inconclusive results show the value alone. Otherwise the percent is appended, e.g.
            // value "20/40" with percent 85 shows "20/40 · 85%".
            Text(
                if (inconclusive) value else "$value · $percent%",
                color = AppTheme.brand,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Decodes a bitmap from the app assets; null when it can't be opened or read.
private fun loadAssetBitmap(assets: AssetManager, path: String): Bitmap? =
    runCatching {
        // use closes the stream even when decoding fails. A missing asset throws from open, which
        // runCatching turns into null. Undecodable data makes decodeStream return null.
        assets.open(path).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
