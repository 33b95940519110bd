/*
 * Progress only reaches a bar that setProgressBar has already attached. For fullscreen, the page's
 * view is added to fullscreenView and its callback is kept, so that onHideCustomView can empty and
 * hide the container and then tell the page the view is gone.
 */
package com.welroria.blueboxife.util

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Drives the progress bar from page progress and shows a page's fullscreen video in
 * fullscreenView until the page ends it.
 */
class BBChromeClient(private val fullscreenView: ViewGroup) : WebChromeClient() {

    interface OnPageListener {
        fun onPageFinished(url: String)
    }

    private var progressBar: BBProgressBar? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setProgressBar(progressBar: BBProgressBar) {
        this.progressBar = progressBar
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar?.updateProgress(newProgress)
        super.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customViewCallback = callback
        fullscreenView.addView(view)
        fullscreenView.visibility = View.VISIBLE
    }

    override fun onHideCustomView() {
        fullscreenView.removeAllViews()
        fullscreenView.visibility = View.GONE
        customViewCallback?.onCustomViewHidden()
        // Cleared after it is notified, so a later hide with nothing shown calls no old callback.
        customViewCallback = null
    }
}
