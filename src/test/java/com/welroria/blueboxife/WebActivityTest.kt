/*
 * Robolectric tests of the portal activity. setUp resets Host and starts BBWebActivity, so each
 * test begins with the portal loading and the server up. The helpers reach the WebView and its
 * BBWebViewClient through Robolectric shadows. Tests call the client's callbacks directly as page
 * events, then read the results from visible views, shadow counters, Host's toasts and dialogs,
 * and BBOptions.
 */
package com.welroria.blueboxife

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.welroria.blueboxife.contenthandler.BBVideoActivity
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBPdfViewerActivity
import com.welroria.blueboxife.util.BBWebViewClient
import onboard.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import android.content.res.Resources
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private lateinit var controller: ActivityController<BBWebActivity>
    /**
     * A getter and not a stored value, because a test may replace controller and the helpers must
     * follow the new activity.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.mainWebview)
    private val client get() = shadowOf(web).webViewClient as BBWebViewClient
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private val portal = "http://127.0.0.1:8765"

    @Before fun setUp() { Host.reset(); controller = Host.start(BBWebActivity::class.java) }

    @Test
    fun startLoadsThePortalAndFillsTheFlightDetailsBeforeTheBlockerClears() {
        // On start the portal address is loaded with app=true added.
        assertEquals("$portal?app=true", shadowOf(web).lastLoadedUrl)
        assertTrue(Host.until { !shown(R.id.loadingBlocker) })
        // The flight details come from the info call to the server, and the loading blocker waits
        // for them.
        assertEquals(listOf("FL183", "FL183-20261213", "9f1c2e7a"), BBOptions.PlaylogDetails.run { listOf(flightNumber, flightID, flightToken) })
        assertTrue("GET /api/info?filter=playlog" in Host.server().requests)
        activity.setLoading(true)
        activity.isPlaylogSetup = false
        // While the playlog is not set up, a loading check keeps the blocker shown; once
        // isPlaylogSetup is true, the next check clears it.
        activity.checkLoadingLongProcesses()
        Host.idle(50)
        assertTrue(shown(R.id.loadingBlocker))
        activity.isPlaylogSetup = true
        activity.checkLoadingLongProcesses()
        assertTrue(Host.until { !shown(R.id.loadingBlocker) })
    }

    @Test
    fun aFailedInfoCallStillClearsTheBlocker() {
        Host.serverDown()
        try {
            BBOptions.PlaylogDetails.flightNumber = ""
            controller = Host.start(BBWebActivity::class.java)
            assertTrue(Host.until { !shown(R.id.loadingBlocker) })
            // With the server down, the blocker still clears, and the flight number keeps the
            // empty value set before the start.
            assertEquals("", BBOptions.PlaylogDetails.flightNumber)
        } finally { Host.server() }
    }

    @Test
    fun theScriptBridgeGoesBackOrLeavesAfterConfirmation() {
        // The page reaches the activity through the script object registered under this name.
        val bridge = shadowOf(web).getJavascriptInterface("Bluebox") as BBWebActivity.JsObject
        bridge.appBack()
        assertTrue(Host.until { Host.dialog() == "Leave the app?|Cancel|OK" })
        // button2 is the dialog's negative button, Cancel, so the activity stays open.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2).performClick()
        assertTrue(Host.until { Host.dialog() == null })
        assertFalse(activity.isFinishing)
        // A non-default locale is set before leaving; once the activity finishes, the default is
        // back to the system's first locale.
        Locale.setDefault(Locale("ar"))
        bridge.exitApp()
        assertTrue(Host.until { Host.dialog() == "Leave the app?|Cancel|OK" })
        // button1 is the positive button, OK, which confirms leaving.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        assertTrue(Host.until { activity.isFinishing })
        assertEquals(Resources.getSystem().configuration.locales[0], Locale.getDefault())
    }

    @Test
    fun backFollowsHistoryAndConnection() {
        // Turned off, so back with no history finishes directly instead of asking first.
        BBOptions.isExitConfirmation = false
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        client.languageChanged = true
        // While languageChanged is set, back does not go back in history, so the count stays at 1.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        client.languageChanged = false
        Host.wifi(false)
        activity.onBackPressed()
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        // Offline, back shows a connection error both with and without history, and does not
        // finish the activity.
        assertEquals(List(2) { "Connection error" }, Host.toasts())
        assertFalse(activity.isFinishing)
        Host.wifi(true)
        activity.onBackPressed()
        // Online and with no history, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun authenticationProceedsWithWhatWasTypedOrTheSettingsAndCancelGoesBack() {
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers.add("$username:$password") }
            override fun cancel() { answers.add("cancel") }
        }
        client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "onboard")
        assertTrue(shown(R.id.authDialog))
        activity.findViewById<EditText>(R.id.authUserInput).setText("pax")
        // Only the user name field is filled here, yet proceed receives a password as well.
        activity.findViewById<Button>(R.id.authConfirmButton).performClick()
        assertFalse(shown(R.id.authDialog))
        client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "onboard")
        shadowOf(web).setCanGoBack(true)
        // Cancel both refuses the request and goes back one page.
        activity.findViewById<Button>(R.id.authCancelButton).performClick()
        assertFalse(shown(R.id.authDialog))
        assertEquals(listOf("pax:onboard", "cancel"), answers)
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun downloadsAskForStorageThenGoToTheDownloadManagerOrAnOutsideViewer() {
        val url = "$portal/magazine.pdf"
        // The content disposition supplies the file name, menu.pdf.
        val start = { shadowOf(web).downloadListener.onDownloadStart(url, "", "attachment; filename=\"menu.pdf\"", "application/pdf", 10) }
        start()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val manager = Shadow.extract<ShadowDownloadManager>(activity.getSystemService(DownloadManager::class.java))
        // Without storage permission, the first attempt only asks for the permission and queues
        // nothing.
        assertEquals(0, manager.requestCount)
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        CookieManager.getInstance().setCookie(portal, "a=1")
        CookieManager.getInstance().setCookie(portal, "b=2")
        start()
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(0))
        assertEquals("menu.pdf", request.title)
        // Each portal cookie is sent as its own Cookie header, in the order set.
        assertEquals(listOf("a=1", "b=2"), request.requestHeaders.filter { it.first == "Cookie" }.map { it.second })
        // the download never starts: after about six seconds it goes to an outside viewer
        var viewer: Intent? = null
        // The window of 9000 ms covers the roughly six seconds after which the download goes to an
        // outside viewer.
        assertTrue(Host.until(9000) { Host.nextStarted()?.takeIf { it.action == Intent.ACTION_VIEW }?.also { viewer = it } != null })
        assertEquals(url, viewer!!.dataString)
        // a file on another site with no disposition is named from its URL and gets none of the portal's cookies
        shadowOf(web).downloadListener.onDownloadStart("http://files.example/Cabin%20menu.pdf", "", "", "application/pdf", 10)
        val other = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(1))
        // The name is taken from the URL path with %20 decoded, and no portal cookie goes to the
        // other host.
        assertEquals("Cabin menu.pdf" to emptyList<Any>(), other.title to other.requestHeaders.filter { it.first == "Cookie" })
        other.status = DownloadManager.STATUS_RUNNING
        // Once the request reports running, the completion toast appears within 3000 ms.
        assertTrue(Host.until(3000) { "File downloaded" in Host.toasts() })
    }

    @Test
    fun theDeviceIdCookieIsRecordedOnce() {
        CookieManager.getInstance().setCookie(portal, "wowuserdeviceid=seat-12A")
        client.onPageFinished(web, portal)
        CookieManager.getInstance().setCookie(portal, "wowuserdeviceid=seat-30C")
        client.onPageFinished(web, portal)
        // The first device id seen is kept, and later cookie values do not replace it.
        assertEquals("seat-12A", BBOptions.deviceAddress)
    }

    @Test
    fun thePlayerPageAsksForHeadphonesAndKeepsThePagePlayerPaused() {
        val pause = "javascript:player.getMediaElement().pause()"
        Device.headphones(false)
        Host.idle(50)
        client.onPageFinished(web, "$portal/NewPlayer/")
        assertTrue(shown(R.id.headphoneDialog))
        // With no headphones, the player page shows the dialog and pauses the page's player
        // through a javascript: URL.
        assertEquals(pause, shadowOf(web).lastLoadedUrl)
        web.loadUrl(portal)
        // the repeat is posted on the main looper, so its clock moves by the interval itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        // Loading another URL and moving the clock by one interval brings the pause back, which
        // shows that it repeats while the dialog is up.
        assertEquals(pause, shadowOf(web).lastLoadedUrl)
        Device.headphones(true)
        // Plugging headphones in hides the dialog without a page event.
        assertTrue(Host.until { !shown(R.id.headphoneDialog) })
        Device.headphones(false)
        Host.idle(50)
        // The player path matches in lower case too.
        client.onPageFinished(web, "$portal/newplayer/")
        assertTrue(Host.until { shown(R.id.headphoneDialog) })
        client.onPageFinished(web, portal)
        // Finishing any page other than the player hides the dialog.
        assertTrue(Host.until { !shown(R.id.headphoneDialog) })
        shadowOf(web).setCanGoBack(true)
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        // The dialog's cancel button goes back one page.
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun itemLinksOpenTheirItemAgainOnceTheMagazineIsClosed() {
        assertTrue(Host.until { !shown(R.id.loadingBlocker) })
        client.onLoadResource(web, "$portal/magazine.pdf")
        // A PDF resource shows the blocker and opens the PDF viewer.
        assertTrue(shown(R.id.loadingBlocker))
        Host.awaitStarted(BBPdfViewerActivity::class.java)
        controller.pause().stop().restart().resume()
        // Coming back to the activity after the viewer clears the blocker.
        assertTrue(Host.until { !shown(R.id.loadingBlocker) })
        // Item links are handled in the app, so loading them is overridden and the player starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "bb://item?id=1002&culture=en&platform=android"))
        Host.awaitStarted(BBVideoActivity::class.java)
    }

    @Test
    fun aContentFailureOnAnUnprovisionedDeviceIsToldOnTheNextResume() {
        BBOptions.displayProvisionContentError = true
        controller.pause().resume()
        assertTrue(Host.until { Host.dialog()?.startsWith("Media error|") == true })
        // The flag is cleared once the media error has been shown on resume.
        assertFalse(BBOptions.displayProvisionContentError)
    }

    @Test
    fun aConfigurationChangeKeepsTheChosenLanguage() {
        // The changeLang query records the chosen language.
        client.shouldOverrideUrlLoading(web, "$portal/?changeLang=fr")
        Locale.setDefault(Locale.ENGLISH)
        activity.onConfigurationChanged(activity.resources.configuration)
        // A configuration change puts back the chosen language, replacing the English default set
        // just before.
        assertEquals("fr", Locale.getDefault().language)
    }

    @Test
    fun aThreeFingerTouchShowsTheVersionsAndPermissionsAreAskedFor() {
        val props = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(3) { MotionEvent.PointerCoords() }
        val now = SystemClock.uptimeMillis()
        // A single down event carrying three pointers counts as the three-finger touch.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_3_DOWN, 3, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // The versions are shown as two values joined by a slash.
        assertEquals(listOf("1.0/1.0"), Host.toasts())
        assertFalse(activity.bbCheckPermissions(BBBaseActivity.BBPermissions.READ_EXTERNAL_STORAGE))
        // Read-storage permission is requested with code 102.
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(activity.bbCheckPermissions(BBBaseActivity.BBPermissions.READ_EXTERNAL_STORAGE))
    }
}
