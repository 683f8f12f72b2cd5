package stubs

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric lacks
 * (startPage fails with "document is closed!"). Registered in robolectric.properties for the tests
 * and the start. Pages draw on Robolectric's recording canvas; writeTo writes, instead of a PDF, the
 * text drawn on each page, row by row (texts on one line, left to right, joined by tabs), so that a
 * run can read what the invoice shows.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var realDocument: PdfDocument
    private val pages = mutableListOf<List<String>>()

    /**
     * This handle is a fixed 1, where the platform allocates a native document.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        val texts = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it) }
        pages += texts.groupBy { it.y }.toSortedMap().values.map { row ->
            row.sortedBy { it.x }.joinToString("\t") { it.text }
        }
        reflector(PdfDocumentReflector::class.java, realDocument).finishPage(page)
    }

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        val text = pages.withIndex().joinToString("") { (index, rows) ->
            "--- page ${index + 1} ---\n" + rows.joinToString("") { "$it\n" }
        }
        out.write(text.toByteArray())
    }

    /**
     * Closing frees nothing here, unlike the platform, whose native close releases the document.
     */
    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    companion object {
        /** The page's canvas frees this when the page is finished, so each page gets its own. */
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(
            nativeDocument: Long, pageWidth: Int, pageHeight: Int,
            contentLeft: Int, contentTop: Int, contentRight: Int, contentBottom: Int
        ): Long = ReflectionHelpers.callStaticMethod(
            ShadowLegacyCanvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L)
        )
    }

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector {
        @Direct
        fun finishPage(page: PdfDocument.Page)
    }
}
