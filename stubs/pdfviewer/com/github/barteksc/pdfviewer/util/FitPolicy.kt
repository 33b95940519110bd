// Stand-in of the PDF viewer library's fit policy; see PDFView.kt.
package com.github.barteksc.pdfviewer.util

/**
 * Only BOTH here; the library's FitPolicy also has WIDTH and HEIGHT.
 */
enum class FitPolicy { BOTH }
