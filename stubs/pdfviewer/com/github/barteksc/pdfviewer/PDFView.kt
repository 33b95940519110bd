// Stand-in for the PDF viewer library (com.github.barteksc:android-pdf-viewer), which no registry
// here serves and whose native renderer can't load in this host. It keeps only the members that
// BBPdfViewerActivity calls: it reads the file, counts its pages and keeps the current page; it
// draws nothing.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var currentPage = 0
        private set
    private var pageCount = 0
    private var pageChangeListener: OnPageChangeListener? = null

    fun fromFile(file: File) = Configurator(file)

    fun jumpTo(page: Int, withAnimation: Boolean) {
        val target = page.coerceIn(0, maxOf(pageCount - 1, 0))
        if (target == currentPage) return
        currentPage = target
        pageChangeListener?.onPageChanged(currentPage, pageCount)
    }

    inner class Configurator(private val file: File) {
        private var defaultPage = 0
        private var onPageChange: OnPageChangeListener? = null
        private var onError: OnErrorListener? = null

        /**
         * These options are accepted and ignored in this stub, whereas the library sets swipe,
         * double tap, spacing, fit, snap and fling behaviour with them.
         */
        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun autoSpacing(autoSpacing: Boolean) = this
        fun pageFitPolicy(policy: FitPolicy) = this
        fun pageSnap(snap: Boolean) = this
        fun pageFling(fling: Boolean) = this
        fun onPageError(listener: OnPageErrorListener) = this
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun onPageChange(listener: OnPageChangeListener) = apply { onPageChange = listener }
        fun onError(listener: OnErrorListener) = apply { onError = listener }

        /**
         * This stub reads the file and counts its pages synchronously on the calling thread, while
         * the library decodes the document in a background task.
         */
        fun load() {
            try {
                val text = file.readBytes().toString(Charsets.ISO_8859_1)
                if (!text.startsWith("%PDF-")) throw IOException("Not a PDF file: $file")
                pageCount = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
                if (pageCount == 0) throw IOException("No pages in $file")
            } catch (e: Exception) {
                pageCount = 0
                onError?.onError(e)
                return
            }
            pageChangeListener = onPageChange
            currentPage = -1
            jumpTo(defaultPage, false)
        }
    }
}
