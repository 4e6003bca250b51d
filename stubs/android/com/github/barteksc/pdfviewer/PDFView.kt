// Plain stand-in for the PDF viewer library's PDFView (its native pdfium cannot load under
// Robolectric or on a plain JVM): fromStream(..).load() reads the document and shows its first page,
// rendered by android.graphics.pdf.PdfRenderer where the platform can; otherwise it keeps the bytes
// and the page count and shows a blank page.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.io.File
import java.io.InputStream

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var bytes = ByteArray(0)
    private var pageCount = 0
    private var page: Bitmap? = null
    private val paper = Paint().apply { color = Color.WHITE }

    fun fromStream(stream: InputStream) = Configurator(stream)

    inner class Configurator(private val stream: InputStream) {
        fun load() {
            bytes = stream.use { it.readBytes() }
            // Counts "/Type /Page" objects (not "/Pages"), as a fallback when no renderer runs.
            pageCount = Regex("/Type\\s*/Page(?!s)").findAll(String(bytes, Charsets.ISO_8859_1)).count()
            page = null
            val file = File.createTempFile("pdfview", ".pdf", context.cacheDir)
            try {
                file.writeBytes(bytes)
                val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
                try {
                    if (renderer.pageCount > 0) pageCount = renderer.pageCount
                    val first = renderer.openPage(0)
                    val bitmap = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    first.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    first.close()
                    page = bitmap
                } finally {
                    renderer.close()
                }
            } catch (e: Throwable) {
                // Where the platform's renderer is missing (a JVM host), only the bytes and count stay.
                Log.d("PDFView", "page 1 not rendered: $e")
            } finally {
                file.delete()
            }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageCount == 0 && page == null) return
        // Page 1 fitted to the view's width (A4 proportions when it could not be rendered).
        val bitmap = page
        val ratio = if (bitmap != null) bitmap.height.toFloat() / bitmap.width else 297f / 210f
        val rect = RectF(0f, 0f, width.toFloat(), width * ratio)
        canvas.drawRect(rect, paper)
        if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, null)
    }
}
