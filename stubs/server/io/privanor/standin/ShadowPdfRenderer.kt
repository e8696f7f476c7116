/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer, backed by the native
 * pdfium library that the JVM under Robolectric lacks): a Robolectric shadow that reads the
 * document's pages and their MediaBox sizes and draws each page's text lines. Tests that open
 * PdfViewerBottomSheetFragment add it with @Config(shadows = [ShadowPdfRenderer::class,
 * ShadowPdfRenderer.ShadowPage::class]).
 */
package io.privanor.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    class PageData(val width: Int, val height: Int, val lines: List<String>)

    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal var pages: List<PageData> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Read and closed through java.io: ParcelFileDescriptor.close() needs java.io opened to Robolectric.
        val text = FileInputStream(input.fileDescriptor).use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("Not a PDF document")
        pages = text.split("endobj").filter { Regex("/Type\\s*/Page(?!s)").containsMatchIn(it) }.map { page ->
            val box = Regex("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*]").find(page)?.groupValues
                ?: throw IOException("Page without a MediaBox")
            // The page's text: the (...) Tj strings of the content stream it names.
            val contents = Regex("/Contents (\\d+) 0 R").find(page)?.groupValues?.get(1)
            val stream = contents?.let { Regex("(?s)\\n$it 0 obj.*?stream\\n(.*?)\\nendstream").find(text)?.groupValues?.get(1) }
            val lines = Regex("\\((.*?)(?<!\\\\)\\) Tj").findAll(stream.orEmpty()).map { it.groupValues[1] }.toList()
            PageData(box[1].toInt(), box[2].toInt(), lines)
        }
        if (pages.isEmpty()) throw IOException("Document without pages")
    }

    @Implementation
    protected fun getPageCount(): Int = pages.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Android's PdfRenderer also throws an IllegalStateException when another page is still
        // open or the renderer is closed; this shadow checks only the index.
        if (index !in pages.indices) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        pages = emptyList()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var data: PageData

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            data = Shadow.extract<ShadowPdfRenderer>(renderer).pages[index]
        }

        @Implementation
        protected fun getWidth(): Int = data.width

        @Implementation
        protected fun getHeight(): Int = data.height

        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // Unlike the native renderer, this ignores destClip, transform and renderMode and does
            // not require an ARGB_8888 bitmap; it only draws the page's text lines, sized to the
            // bitmap width.
            val canvas = Canvas(destination)
            val paint = Paint().apply { textSize = destination.width / 40f }
            data.lines.forEachIndexed { i, line -> canvas.drawText(line, paint.textSize, paint.textSize * (i + 2), paint) }
        }

        @Implementation
        protected fun close() {
            data = PageData(0, 0, emptyList())
        }
    }
}
