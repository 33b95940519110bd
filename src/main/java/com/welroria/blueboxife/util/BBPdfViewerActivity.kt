/*
 * Shows a PDF named magazine.pdf from the app's internal files directory in a horizontally
 * swiping, page-snapping PDFView, with buttons that move one page back or forward. All setup
 * happens in onCreate. If the file does not exist, the activity finishes at once and never shows
 * the viewer.
 */
package com.welroria.blueboxife.util

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.welroria.blueboxife.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File

class BBPdfViewerActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bbpdf_viewer)
        // The name is resolved only against filesDir, the app's private internal storage, and no
        // other location is checked.
        val filePath = "magazine.pdf"
        val file = File(filesDir, filePath)
        // When the file is missing, the else branch calls finish(), so the user returns to the
        // previous screen and sees no error.
        if (file.exists()) {
            // load() must stay the last call in this chain because it starts rendering with the
            // options configured before it; defaultPage(0) opens the first page.
            findViewById<PDFView>(R.id.bbPdfView).fromFile(file)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .onPageChange(object : OnPageChangeListener {
                    // Page changes are not tracked, so this listener does nothing.
                    override fun onPageChanged(page: Int, pageCount: Int) {}
                })
                .onError(object : OnErrorListener {
                    // A load failure is only printed, and the activity stays open with an empty
                    // view.
                    override fun onError(t: Throwable) {
                        t.printStackTrace()
                    }
                })
                .onPageError(object : OnPageErrorListener {
                    // A single page failing to render is also only printed, with no other
                    // handling.
                    override fun onPageError(page: Int, t: Throwable) {
                        t.printStackTrace()
                    }
                })
                .autoSpacing(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .pageSnap(true)
                .pageFling(true)
                .load()

            // Previous / next page buttons
            findViewById<Button>(R.id.btnPrev).setOnClickListener { view ->
                findViewById<PDFView>(R.id.bbPdfView).jumpTo(
                    findViewById<PDFView>(
                        R.id.bbPdfView
                    ).currentPage - 1,
                    true
                )
            }

            // Mirrors the previous-page button above: each click fetches the view by id again and
            // asks jumpTo for currentPage plus one, for example page 2 to 3, with true requesting
            // an animated move.
            findViewById<Button>(R.id.btnNext).setOnClickListener(View.OnClickListener { view ->
                findViewById<PDFView>(R.id.bbPdfView).jumpTo(
                    findViewById<PDFView>(
                        R.id.bbPdfView
                    ).currentPage + 1,
                    true
                )
            })
        } else {
            // Handle the case where the file does not exist

            finish()
        }
    }
}
