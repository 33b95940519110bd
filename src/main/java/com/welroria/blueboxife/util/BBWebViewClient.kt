package com.welroria.blueboxife.util

import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.welroria.blueboxife.BBWebActivity
import com.welroria.blueboxife.R
import com.welroria.blueboxife.contenthandler.BBHandlerLauncher
import com.github.kittinunf.fuel.Fuel

import java.io.File
import java.util.Locale
import java.util.logging.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Custom web view client to enable custom code to execute when interacting with BBWebView
 *
 */
class BBWebViewClient (private val connectionManager: BBConnectionManager, var loadingCallback: (Boolean) -> Unit) : WebViewClient() {

    private var extraHeaders: HashMap<String, String> = HashMap<String, String>()
    var context: Context? = null
    private var refreshErrorShowing: Boolean = false
    private var lastKnownPdf: String = ""
    var desiredLocale: Locale? = null
    var languageChanged: Boolean = false
    private var pdfIsLoaded: Boolean = false

    internal var isLoading: Boolean = false
    private var pageListener: BBChromeClient.OnPageListener? = null

    fun setOnPageListener(listener: BBChromeClient.OnPageListener) {
        pageListener = listener
    }

    // Get the initial locale before any changes
    init {
        // context is still null while the constructor runs, so this always leaves desiredLocale
        // null. It is set later by changeLocale.
        desiredLocale = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                context?.resources?.configuration?.locales?.get(0)
            }
            else -> {
                @Suppress("DEPRECATION")
                context?.resources?.configuration?.locale
            }
        }
    }

    /**
     * Change the device language
     *
     * @param localeString Language to change to
     */
    private fun changeLocale(localeString: String) {
        val locale = Locale(localeString)
        val resources = context?.resources
        val displayMetrics = resources?.displayMetrics
        val configuration = resources?.configuration
        desiredLocale = locale
        configuration?.setLocale(locale)
        Locale.setDefault(
            if (desiredLocale.toString().equals("ar") && BBOptions.isArabicForceWesternNumerals) {
                Locale("ar-JO")
            } else {
                desiredLocale!!
            }
        )
        resources?.updateConfiguration(configuration, displayMetrics)

        // Do not override url loading after language change when executing redirect events
        // Ignore URLs which do not contain changeLang parameter
        languageChanged = true
    }

    /**
     * Check if the current URL the user is trying to access is for a different localization, if so change the locale
     *
     * @param localeString local
     */
    private fun checkLocale(localeString: String) {
        val locale = Locale(localeString)
        val resources = context?.resources
        val configuration = resources?.configuration
        val currentLocale = configuration?.locale

        // If locale does not match computer locale, change the device locale
        if(locale.language != currentLocale?.language) {
            changeLocale(localeString)
        }
    }

    /**
     * Check if pdf or music content is in target URL
     *
     */
    private fun checkURL(url: String, view: WebView?) {
        if (url.lowercase(Locale.getDefault()).contains(".pdf")) {
            // pdfIsLoaded stops repeated resource events for the same page from starting several
            // downloads. URLs that also contain ".html" are left to the WebView.
            if (!url.lowercase(Locale.getDefault()).contains(".html") && !pdfIsLoaded) {
                pdfIsLoaded = true
                view?.stopLoading()
                // Stops the PDF resource and returns to the previous page, so the PDF is shown by
                // the launcher and not in the WebView.
                view?.goBack()

                // Reuses magazine.pdf when the URL matches the last fully downloaded one, and
                // skips the download.
                if (lastKnownPdf == url && File(context?.filesDir, "magazine.pdf").exists()) {
                    this.context?.let {
                        isLoading = true
                        loadingCallback(isLoading)
                        GlobalScope.launch(Dispatchers.Main) {
                            BBHandlerLauncher().launchPDF(it)
                        }
                    }
                    return
                }

                isLoading = true
                loadingCallback(isLoading)

                // Only one PDF is kept on disk. The old file is removed before the new download
                // writes to the same name.
                if (File(this.context?.filesDir, "magazine.pdf").exists()) {
                    File(context?.filesDir, "magazine.pdf").delete()
                }
                Fuel.download(url)
                    .destination { _, _ ->
                        return@destination File(this.context?.filesDir, "magazine.pdf")
                    }
                    .progress { readBytes, totalBytes ->
                        val progress = readBytes.toFloat() / totalBytes.toFloat()
                        // lastKnownPdf is recorded only once progress reaches the whole size. If
                        // totalBytes is unknown or zero, the ratio may never reach 1, and the
                        // cache is not reused.
                        if (progress >= 1.0f) {
                            this.lastKnownPdf = url
                            isLoading = false
                            loadingCallback(isLoading)
                        }
                    }
                    .response { _, response, _ ->
                        if (response.statusCode == 200) {
                            // The loading flag is set again right before launch, because the
                            // progress callback cleared it once the download was complete.
                            this.context?.let {
                                isLoading = true
                                loadingCallback(isLoading)
                                GlobalScope.launch(Dispatchers.Main) {
                                    BBHandlerLauncher().launchPDF(it)
                                }
                            }
                        } else {
                            LOG.info("PDF Status Code not 200: " + response.statusCode.toString())
                            // What was saved is no magazine: it isn't reused, and loading ends.
                            lastKnownPdf = ""
                            isLoading = false
                            loadingCallback(isLoading)
                        }
                    }
                return
            }
        }

        // Music content is handed off to BBHandlerLauncher
        if (stringContainsAny(url, arrayOf(".mpd", ".mp3"))) {
            LOG.info(url)
            // Media launches are ignored while another load is in progress. The launcher callback
            // clears the flag.
            if(!this.isLoading) {
                this.context?.let {
                    isLoading = true
                    loadingCallback(isLoading)
                    GlobalScope.launch(Dispatchers.Main) {
                        BBHandlerLauncher().launchActivity(it, url) {
                            isLoading = false
                            loadingCallback(isLoading)
                        }
                    }
                }
            }
        }
    }

    /**
     * Customize WebView url overriding
     *
     * @param webView       WebView parameter from shouldOverrideUrlLoading
     * @param url           URL parameter from shouldOverrideUrlLoading
     * @param request       WebResourceRequest parameter from shouldOverrideUrlLoading
     */
    private fun customUrlOverriding(
        webView: WebView?,
        url: String? = null,
        request: WebResourceRequest? = null
    ): Boolean {
        // Resets the one-shot PDF guard on each navigation, so a new link may trigger a fresh
        // download.
        pdfIsLoaded = false

        val isConnected = connectionManager.isNavigable
        // Offline navigation is blocked and reported by a toast, and the WebView is told the URL
        // was handled.
        if(!isConnected) {
            Toast.makeText(context, context?.getString(R.string.bb_toast_connection_error).toString(), Toast.LENGTH_SHORT).show()
            return true
        }

        val requestUrl = if(url.isNullOrBlank()) {
            if(request != null) {
                if(request.url.toString().isBlank()) {
                    LOG.warning("URL Override is invalid, no url or request sent")
                    return true
                } else {
                    request.url.toString()
                }
            } else {
                LOG.warning("URL Override is invalid, no url or request sent")
                return true
            }
        } else {
            url
        }

        // Cancels navigation to an in-page anchor of the current page: either the current URL plus
        // "#", or the current URL with its last 9 characters dropped plus "#". The second form
        // slices by position, so a current URL shorter than 9 characters makes subSequence throw.
        if(webView?.url + "#" == requestUrl || "" + webView?.url?.subSequence(0, webView.url!!.lastIndex - 8) + '#' == requestUrl) {
            return true
        }

        var modifiedUrl = requestUrl
        // Links already tagged with app=true or changeLang= are not tagged again. Only an existing
        // "&app=true" is moved to the end, so "?app=true&x=1" is left as it is.
        if (requestUrl.contains("app=true") || requestUrl.contains("changeLang=")) {
            if (requestUrl.contains("&app=true")) {
                modifiedUrl = modifiedUrl.replace("&app=true", "") + "&app=true"
            }
        } else {
            // Untagged links get app=true as a new or extra query parameter, depending on whether
            // a "?" is present.
            modifiedUrl += if (requestUrl.contains("?")) {
                "&app=true"
            } else {
                "?app=true"
            }
        }

        when(modifiedUrl.indexOf("bb://")) {
            0 -> {
                if(!this.isLoading) {
                    this.context?.let {
                        isLoading = true
                        loadingCallback(isLoading)
                        GlobalScope.launch(Dispatchers.Main) {
                            BBHandlerLauncher().launchActivity(it, modifiedUrl) {
                                isLoading = false
                                loadingCallback(isLoading)
                            }
                        }
                    }
                }
                return true
            }
        }

        if (modifiedUrl.indexOf("changeLang=") > -1) {
            // Takes exactly the two characters after "changeLang=" (its length is 11), so
            // "changeLang=fr&x" yields "fr". A value ending the URL in under two characters makes
            // substring throw.
            val startIndex = modifiedUrl.indexOf("changeLang=") + 11
            val endIndex = modifiedUrl.indexOf("changeLang=") + 13
            val languageCode = modifiedUrl.substring(startIndex, endIndex)
            changeLocale(languageCode)
            // changeLang URLs without app=true get it appended with "&", which assumes a query
            // string already exists.
            if(modifiedUrl.indexOf("app=true") <= -1) {
                modifiedUrl += "&app=true"
            }
        } else if (!languageChanged && modifiedUrl.startsWith(BBOptions.blueboxFullURL)) {
            // Do not override url loading after language change when executing redirect events.
            // Only the portal's own URLs carry its language code after its address.
            val subString = modifiedUrl.substring(BBOptions.blueboxFullURL.length, BBOptions.blueboxFullURL.length + 4)
            if (subString.indexOf('/') == 0 && subString.lastIndexOf('/') == 3) {
                val languageCode = subString.substring(1, 3)
                checkLocale(languageCode)
            }
        }

        // The override loads the modified URL itself and returns true, so the WebView does not
        // load the original as well. Referer is set after the call, so each load carries the
        // previous override's URL as Referer, and the first one carries none.
        webView?.loadUrl(modifiedUrl, extraHeaders)
        extraHeaders["Referer"] = modifiedUrl
        return true
    }

    private fun customUrlOverriding(
        webView: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        return customUrlOverriding(webView, null, request)
    }

    /**
     * Shows an error which notifies the user that the page failed to load and gives the user an option to refresh
     *
     * @param view View to refresh when pressing refresh option
     */
    private fun showRefreshError(view: WebView?) {
        // Only one refresh dialog is shown at a time. The flag is cleared by Refresh or by cancel.
        // The dialog is built on the main looper, because errors may be reported from other
        // threads.
        if(!refreshErrorShowing && context != null) {
            refreshErrorShowing = true
            Handler(Looper.getMainLooper()).post {
                AlertDialog.Builder(context!!)
                    .setTitle(context!!.getString(R.string.bb_error_loading_view))
                    .setPositiveButton("Refresh"){ _, _ ->
                        view?.url?.let { view.loadUrl(it) }
                        refreshErrorShowing = false
                    }.setOnCancelListener {
                        refreshErrorShowing = false
                    }.show()
            }
        }
    }

    /**
     * Check if host contains pdf, override url loading
     *
     * @param view      WebView parameter from onLoadResource
     * @param url       URL parameter from onLoadResource
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        // Null resource URLs are ignored entirely, including the super call.
        if (url != null) {
            // Check if a custom pdf should be instantiated
            checkURL(url, view)
            super.onLoadResource(view, url)
        }
    }

    /**
     * Notify WebView when page finished loading
     *
     * @param view WebView parameter from onPageFinished
     * @param url URL parameter from onPageFinished
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        pageListener?.onPageFinished(url.toString())

        // Cookies are persisted after every page, so the session survives process death. Older API
        // levels use CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().flush()
        } else {
            @Suppress("DEPRECATION")
            CookieSyncManager.getInstance().sync()
        }
        if(languageChanged) {
            languageChanged = false
            // After a language switch, history is cleared so Back does not return to pages in the
            // old language. The !! throws if url is null.
            if(url?.contains("changeLang=")!!) {
                view?.clearHistory()
            }
        }

        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        LOG.severe(error.toString())
        if (request?.isForMainFrame == true) showRefreshError(view)
    }

    /**
     * The context must be a BBWebActivity, or the cast throws.
     */
    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        (this.context as BBWebActivity).showAuthDialog(handler)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        LOG.warning(error.primaryError.toString())

        // Display connection error toast if connection error is connecting to blueboxfullurl
        // Ignore for Web Sockets
        if(!error.url.contains("wss://") && error.url.contains(BBOptions.blueboxFullURL)) {
            this.context?.let { context ->
                Toast.makeText(context, context.getString(R.string.bb_toast_connection_error), Toast.LENGTH_SHORT).show()
            }
        }

        super.onReceivedSslError(view, handler, error)
    }

    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    /**
     * Customize url loading
     *
     * @param webView       WebView parameter from shouldOverrideUrlLoading
     * @param request       WebResourceRequest parameter from shouldOverrideUrlLoading
     * @return true if the host application wants to leave the current WebView and handle the url itself,
     *         otherwise return false
     *
     * @see customUrlOverriding
     */
    override fun shouldOverrideUrlLoading(
        webView: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        return this.customUrlOverriding(webView, request)
    }

    /**
     * Customize url loading
     *
     * @param webView       WebView parameter from shouldOverrideUrlLoading
     * @param url       URL parameter from shouldOverrideUrlLoading
     * @return true if the host application wants to leave the current WebView and handle the url itself,
     *         otherwise return false
     *
     * @see customUrlOverriding
     */
    override fun shouldOverrideUrlLoading(
        webView: WebView?,
        url: String?
    ): Boolean {
        return customUrlOverriding(webView, url)
    }

    companion object {
        val LOG: Logger = Logger.getLogger(this::class.java.name)
    }
}
