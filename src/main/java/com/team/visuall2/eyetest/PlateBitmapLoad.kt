/*
 * Loads a plate bitmap by path from the context's asset manager through loadAssetBitmap.
 */
package com.team.visuall2.eyetest

import android.content.Context
import android.graphics.Bitmap

internal fun loadPlateBitmap(context: Context, assetPath: String): Bitmap? =
    loadAssetBitmap(context.assets, assetPath)
