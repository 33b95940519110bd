// Stand-in listener types of the PDF viewer library; see PDFView.kt.
package com.github.barteksc.pdfviewer.listener

interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}

interface OnErrorListener {
    fun onError(t: Throwable)
}

interface OnPageErrorListener {
    fun onPageError(page: Int, t: Throwable)
}
