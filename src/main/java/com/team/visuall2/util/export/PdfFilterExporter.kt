package com.team.visuall2.util.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterRenderEffect

/**
 * Writes a filtered copy of a PDF: each page is rendered, seen through the same filter as the
 * screen (the band tuning, then the correction), and drawn as a page of the same size into a new PDF.
 */
object PdfFilterExporter {

    /** Pages are rendered at this many pixels per PDF point (144 dpi), so text stays readable. */
    private const val PIXELS_PER_POINT = 2

    fun export(context: Context, src: Uri, dest: Uri, profile: FilterProfile): Boolean {
        val input = context.contentResolver.openFileDescriptor(src, "r") ?: return false
        val document = PdfDocument()
        try {
            // The renderer closes the input when it is closed.
            PdfRenderer(input).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val bitmap = Bitmap.createBitmap(
                            page.width * PIXELS_PER_POINT, page.height * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888
                        )
                        // Pages without a background are transparent: the filter sees them on white paper.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        val out = document.startPage(PdfDocument.PageInfo.Builder(page.width, page.height, index + 1).create())
                        // The same choice as the screen: the shader when the profile tunes bands,
                        // else the correction's colour matrix.
                        val bands = FilterRenderEffect.canCorrectBitmap(profile)
                        out.canvas.drawBitmap(
                            if (bands) FilterRenderEffect.correctBitmap(bitmap, profile) else bitmap,
                            null,
                            Rect(0, 0, page.width, page.height),
                            if (bands) null else FilterApply.paintFor(profile)
                        )
                        document.finishPage(out)
                    }
                }
            }
            context.contentResolver.openOutputStream(dest)?.use { document.writeTo(it) } ?: return false
            return true
        } finally {
            document.close()
        }
    }
}
