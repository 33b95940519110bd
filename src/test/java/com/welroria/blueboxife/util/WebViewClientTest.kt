package com.welroria.blueboxife.util

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.github.barteksc.pdfviewer.PDFView
import com.welroria.blueboxife.BBWebActivity
import com.welroria.blueboxife.Host
import com.welroria.blueboxife.R
import com.welroria.blueboxife.contenthandler.BBVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private val portal = "http://127.0.0.1:8765"
    /**
     * Each entry is a URL and a copy of its headers, so later changes to the client's map don't
     * alter what was recorded.
     */
    private val loads = mutableListOf<Pair<String, Map<String, String>>>()
    private val loading = mutableListOf<Boolean>()
    private val pages = mutableListOf<String>()
    private lateinit var web: WebView
    private lateinit var client: BBWebViewClient

    @Before fun setUp() {
        Host.reset()
        web = object : WebView(Host.app) {
            // super is not called, so a link the client loads is recorded and never fetched.
            override fun loadUrl(url: String, headers: Map<String, String>) { loads.add(url to HashMap(headers)) }
            // Passed on so that the view records the page as loaded, which the anchor and refresh
            // tests rely on.
            override fun loadUrl(url: String) { pages.add(url); super.loadUrl(url) }
        }
        // Gets true when the client starts something slow and false when it is done.
        client = BBWebViewClient(BBConnectionManager(Host.app)) { loading.add(it) }.apply { context = Host.app }
    }

    /**
     * Returns the client's decision; true means the web view must not load the URL itself.
     */
    private fun go(url: String) = client.shouldOverrideUrlLoading(web, url)

    @Test
    fun linksAreTaggedForTheAppAndLoadedWithTheirReferer() {
        // the client loads the tagged link itself, so the web view must not load the link as well
        assertTrue(go("$portal/en/movies"))
        go("$portal/en/search?q=sky")
        go("$portal/en/?x=1&app=true&y=2")
        go("$portal/en/?app=true&x=1")
        go("http://t.co")
        // Worked through: a bare path gets "?app=true" and an existing query gets "&app=true". A
        // mid-query app=true is moved to the end ("x=1&y=2&app=true"), a leading one is left as it
        // is, and a host with no path still gets "?app=true".
        assertEquals(listOf("$portal/en/movies?app=true", "$portal/en/search?q=sky&app=true", "$portal/en/?x=1&y=2&app=true", "$portal/en/?app=true&x=1", "http://t.co?app=true"), loads.map { it.first })
        // Each load's Referer is the previous tagged link, and the first load has none.
        assertEquals(listOf(null, "$portal/en/movies?app=true", "$portal/en/search?q=sky&app=true"), loads.take(3).map { it.second["Referer"] })
    }

    @Test
    fun offlineLinksAndAnchorsOfThePageAreHeld() {
        web.loadUrl("$portal/en/movies")
        // An anchor to the page already loaded is held without any load.
        assertTrue(go("$portal/en/movies#"))
        Host.wifi(false)
        // With Wi-Fi off, links are held and a "Connection error" toast is shown instead.
        assertTrue(go("$portal/en/shows"))
        assertTrue(loads.isEmpty())
        assertEquals(listOf("Connection error"), Host.toasts())
    }

    @Test
    fun languageLinksSwitchTheLocaleAndClearTheHistoryOnce() {
        go("$portal/?changeLang=fr")
        assertEquals("$portal/?changeLang=fr&app=true", loads.last().first)
        // changeLang=fr sets the desired locale and marks the language as changed.
        assertEquals(Locale("fr"), client.desiredLocale)
        assertTrue(client.languageChanged)
        // The next finished page clears the history once and clears the mark.
        client.onPageFinished(web, "$portal/?changeLang=fr&app=true")
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertFalse(client.languageChanged)
        go("$portal/fr/news")
        assertEquals(Locale("fr"), client.desiredLocale)
        go("$portal/ar/news")
        assertEquals(Locale("ar"), client.desiredLocale)
        // The path segment "ar" gives Locale("ar"), while the default locale's language becomes
        // "ar-jo".
        assertEquals("ar-jo", Locale.getDefault().language)
    }

    @Test
    fun aBbLinkGoesToTheItemWithTheBlockerUpAndIsIgnoredWhileLoading() {
        // Both bb links are taken over, but the second one arrives while the first is loading and
        // is ignored.
        assertTrue(go("bb://item?id=1001&culture=en&platform=android"))
        assertTrue(go("bb://item?id=1002&culture=en&platform=android"))
        // The started video activity carries the item's title.
        assertEquals("Desert Skies", Host.awaitStarted(BBVideoActivity::class.java).getStringExtra("VideoTitle"))
        assertTrue(Host.until { loading == listOf(true, false) })
        assertTrue(loads.isEmpty())
        Host.idle(500)
        // Apart from that activity, nothing is started within 500 ms.
        assertEquals(null, Host.nextStarted())
    }

    @Test
    fun mediaResourcesGoToTheHandlerAndSslErrorsOnTheServerAreTold() {
        // A media file goes to the handler, which reports busy and then done.
        client.onLoadResource(web, "$portal/media/song.mp3")
        assertTrue(Host.until { loading == listOf(true, false) })
        val handler = object : SslErrorHandler() {}
        val cert = SslCertificate("onboard", "onboard", "2026-01-01", "2027-01-01")
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, cert, "wss://127.0.0.1:8765/live"))
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, cert, "$portal/en/"))
        // Of the two SSL errors, only one results in a toast.
        assertEquals(listOf("Connection error"), Host.toasts())
    }

    @Test
    fun aPageThatFailsOffersOneRefreshDialog() {
        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(portal)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val activity = Host.start(BBWebActivity::class.java).get()
        client.context = activity
        web.loadUrl("$portal/en/")
        val refused = object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // Two failures of the main frame in a row still show only one refresh dialog.
        client.onReceivedError(web, page, refused)
        client.onReceivedError(web, page, refused)
        assertTrue(Host.until { Host.dialog() == "This page failed to load|Refresh" })
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        // Refresh reloads the failed page, so it appears twice: once from the load above and once
        // from the reload.
        assertTrue(Host.until { pages == List(2) { "$portal/en/" } })
    }

    @Test
    fun theChromeClientDrivesTheProgressBarAndShowsFullscreenVideo() {
        val activity = Host.start(BBWebActivity::class.java).get()
        val chrome = shadowOf(activity.findViewById<WebView>(R.id.mainWebview)).webChromeClient
        val bar = activity.findViewById<BBProgressBar>(R.id.progressBar)
        // Progress 40 shows the bar with that value, and 100 hides it as GONE.
        chrome.onProgressChanged(web, 40)
        assertTrue(Host.until { bar.status == ProgressStatus.VISIBLE && bar.visibility == View.VISIBLE })
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(web, 100)
        assertTrue(Host.until { bar.status == ProgressStatus.HIDDEN && bar.visibility == View.GONE })
        val fullscreen = activity.findViewById<FrameLayout>(R.id.fullscreenView)
        var hidden = false
        // A custom view is put into the fullscreen frame, and hiding it empties the frame and
        // calls the callback.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(1 to View.VISIBLE, fullscreen.childCount to fullscreen.visibility)
        chrome.onHideCustomView()
        assertEquals(0 to View.GONE, fullscreen.childCount to fullscreen.visibility)
        assertTrue(hidden)
    }

    @Test
    fun aMagazineLinkDownloadsOnceAndOpensTheViewer() {
        // The stale "old" file must be overwritten by the download.
        val magazine = File(Host.app.filesDir, "magazine.pdf").apply { writeText("old") }
        shadowOf(web).setCanGoBack(true)
        client.onLoadResource(web, "$portal/magazine.pdf")
        // With a back entry available, the PDF resource makes the web view go back exactly once.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(loading.first())
        Host.awaitStarted(BBPdfViewerActivity::class.java)
        // After the first open, the local copy matches the server's magazine.
        assertEquals(File("stubs/server/content/magazine.pdf").length(), magazine.length())
        go("$portal/magazine.pdf")
        client.onLoadResource(web, "$portal/magazine.pdf")
        Host.awaitStarted(BBPdfViewerActivity::class.java)
        // The second open of the magazine makes no new request.
        assertEquals(1, Host.server().requests.count { it == "GET /magazine.pdf" })
        go("$portal/missing.pdf")
        client.onLoadResource(web, "$portal/missing.pdf")
        assertTrue(Host.until { "GET /missing.pdf" in Host.server().requests })
        Host.idle(500)
        assertEquals(null, Host.nextStarted())
        // For a PDF the server lacks, no viewer opens and the busy state ends false.
        assertEquals(false, loading.last())
    }

    @Test
    fun theViewerShowsTheMagazinePageByPageOrClosesWithoutIt() {
        // With no downloaded magazine, the viewer finishes at once.
        assertTrue(Host.start(BBPdfViewerActivity::class.java).get().isFinishing)
        File("stubs/server/content/magazine.pdf").copyTo(File(Host.app.filesDir, "magazine.pdf"), true)
        val viewer = Host.start(BBPdfViewerActivity::class.java).get()
        val pdf = viewer.findViewById<PDFView>(R.id.bbPdfView)
        assertEquals(0, pdf.currentPage)
        // The magazine has 3 pages, so Next stops at page 2 and Prev stops at 0.
        val pages = List(4) { viewer.findViewById<Button>(R.id.btnNext).performClick(); pdf.currentPage } +
            List(3) { viewer.findViewById<Button>(R.id.btnPrev).performClick(); pdf.currentPage }
        assertEquals(listOf(1, 2, 2, 2, 1, 0, 0), pages)
    }
}
