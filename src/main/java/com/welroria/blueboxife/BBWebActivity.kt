/*
 * Runs the app's web interface in a single WebView activity and links page events to native
 * features. onCreate starts a background request that reads flight details from the info API into
 * BBOptions.PlaylogDetails. Outside UAT it also builds a playlog manager, and both jobs set
 * volatile flags that checkLoadingLongProcesses combines to decide when to hide the loading
 * blocker. setupWebview configures the WebView, a JavaScript bridge, and downloads through
 * DownloadManager, then either hands an intent URI to BBHandlerLauncher or loads the configured
 * base URL. A page listener and a headset/Bluetooth receiver show or hide a headphone prompt on
 * player pages, and the locale is reapplied on configuration changes and resume and reset to the
 * system locale on finish.
 */
package com.welroria.blueboxife

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.beust.klaxon.JsonReader
import com.welroria.blueboxife.BBBaseActivity.BBPermissions.WRITE_EXTERNAL_STORAGE
import com.welroria.blueboxife.contenthandler.BBHandlerLauncher
import com.welroria.blueboxife.util.BBAudioPlugReceiver
import com.welroria.blueboxife.util.BBChromeClient
import com.welroria.blueboxife.util.BBConnectionManager
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProgressBar
import com.welroria.blueboxife.util.BBProvisionManager
import com.welroria.blueboxife.util.BBWebViewClient
import com.welroria.blueboxife.util.playlog.BBPlaylogManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.io.StringReader
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Logger

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * onResume, onBackPressed and onConfigurationChanged read the lateinit webviewClient, so they rely
 * on onCreate having run setupWebview first.
 */
class BBWebActivity : BBBaseActivity() {

    private lateinit var webviewClient: BBWebViewClient
    private lateinit var audioDialog: LinearLayout
    /**
     * Registered under the name "Bluebox", so page script calls Bluebox.appBack() and
     * Bluebox.exitApp(). Calls arrive off the UI thread, so each method posts its work with
     * runOnUiThread.
     */
    inner class JsObject {
        @JavascriptInterface
        fun appBack() {
            runOnUiThread {
                // Goes through onBackPressed, so the same language-change, connectivity and
                // history rules apply as for the hardware back button.
                onBackPressed()
            }
        }
        @JavascriptInterface
        fun exitApp() {
            // May show the exit confirmation dialog instead of finishing at once, depending on
            // BBOptions.isExitConfirmation.
            runOnUiThread { exitSDK() }
        }
    }
    private lateinit var connectionManager: BBConnectionManager
    private lateinit var btnCancel: Button
    /**
     * A new Timer is created on each handleProvisioningError call. It is lateinit, so onPause
     * checks isInitialized before cancelling it.
     */
    private lateinit var provisioningCheck: Timer
    internal lateinit var playlogManager: BBPlaylogManager
    @Volatile internal var isPlaylogSetup = false
    @Volatile internal var isApiCallComplete = false
    /**
     * Main-looper handler that drives the repeating headphone prompt; turnOffHeadPhoneDialog and
     * onDestroy remove its pending posts.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())
    private var audioManager: AudioManager? = null
    private var audioPlugReceiver: BBAudioPlugReceiver? = null
    /**
     * Pending HTTP auth request stored by showAuthDialog and used by the confirm and cancel
     * buttons; a later call replaces it.
     */
    private var authHandler: HttpAuthHandler? = null
    /**
     * Cleared once startup work first hides the blocker; from then on, onResume clears the blocker
     * itself.
     */
    private var isFirstRun: Boolean = true

    /**
     * Runs on every finished page. It captures the device id cookie while none is stored, then
     * shows the headphone prompt on player pages when headphone checking is on and nothing is
     * plugged in. For example, ".../newplayer/..." with the receiver reporting unplugged calls
     * turnOnHeadPhoneDialog.
     */
    private val pageListener = object: BBChromeClient.OnPageListener {
        override fun onPageFinished(url: String) {
            if (BBOptions.deviceAddress.isNullOrEmpty()) {
                // getCookie can return null, which leaves deviceAddress empty, so the lookup
                // repeats on the next finished page until a value is found.
                BBOptions.deviceAddress = getCookie(url, "wowuserdeviceid")
            }
            if (isHeadphoneUrl(url) && BBOptions.headphoneCheck) {
                audioPlugReceiver?.let {
                    if (it.isPlugged) {
                        turnOffHeadPhoneDialog()
                    } else {
                        turnOnHeadPhoneDialog()
                    }
                }
                // Returning here keeps the final turnOffHeadPhoneDialog from hiding a prompt just
                // shown. With no receiver registered, control falls through and the prompt is
                // hidden.
                if (audioPlugReceiver != null) return
            }
            turnOffHeadPhoneDialog()
        }
    }

    /**
     * Reapplies the locale chosen through the web client before the superclass handles the change,
     * so resources keep that language after rotation and similar changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val lang = webviewClient.desiredLocale
        setLocale(lang)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Must run after setContentView and before any turnOff/turnOn call, because it assigns the
     * lateinit audioDialog. A failed lookup of the text view is only logged, and Cancel acts like
     * the back button.
     */
    private fun createHeadPhoneDialog() {
        audioDialog = findViewById(R.id.headphoneDialog)
        btnCancel = findViewById(R.id.btnCancel)
        try {
            val showText = resources.getBoolean(R.bool.bb_show_headphone_text)
            if (!showText) findViewById<TextView>(R.id.txtConnectHeadphones).visibility =
                View.GONE
        } catch (e: Exception) {
            LOG.warning("Could not change visibility on txtConnectHeadphones")
        }

        btnCancel.setOnClickListener { onBackPressed() }
    }

    /**
     * Splits the site's cookie header on ";" into "name=value" pieces, keeping each piece's
     * leading space for the caller to trim. Returns an empty list when the site has no cookies.
     */
    private fun getCookieArray(siteName: String): ArrayList<String> {
        val cookieList: ArrayList<String> = arrayListOf()
        val cookieString: String? = CookieManager.getInstance().getCookie(siteName)
        if (cookieString != null) cookieList.addAll(cookieString.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        return cookieList
    }

    /**
     * Polls BBOptions.deviceProvisioned every 2000 ms starting immediately, reading the state on
     * the UI thread. NOT_PROVISIONED stops the timer and shows the error, AWAITING_PROVISION keeps
     * polling, and any other state stops polling. It does nothing when the device is already
     * provisioned. onResume calls this and onPause cancels the timer.
     */
    private fun handleProvisioningError() {
        if (BBOptions.deviceProvisioned == BBProvisionManager.Companion.ProvisioningState.PROVISIONED) {
            println("Device already provisioned")
            return
        }

        provisioningCheck = Timer()
        provisioningCheck.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val state = BBOptions.deviceProvisioned
                    when (state) {
                        BBProvisionManager.Companion.ProvisioningState.NOT_PROVISIONED -> {
                            provisioningCheck.cancel()
                            BBProvisionManager.showProvisionError(this@BBWebActivity)
                        }
                        BBProvisionManager.Companion.ProvisioningState.AWAITING_PROVISION -> { //waiting for provisioning to complete
                            println("AWAITING PROVISION")
                        }
                        else -> {
                            println("Provisioning state is $state")
                            provisioningCheck.cancel()
                        }
                    }
                }
            }
        }, 0, 2000)
    }

    /**
     * On cancel it aborts the pending auth request, drops the handler and navigates back off the
     * page that asked for credentials. On confirm it only hides the dialog, because proceed has
     * already been called.
     */
    private fun hideAuthDialog(authCancelled: Boolean) {
        if (authCancelled) {
            authHandler?.cancel()
            authHandler = null
            findViewById<WebView>(R.id.mainWebview).goBack()
        }
        findViewById<LinearLayout>(R.id.authDialog)?.visibility = View.GONE
    }

    private fun pauseNewAudioPlayer() {
        // Runs script in the page that pauses the global player's media element, so it only has an
        // effect on pages that define player.
        findViewById<WebView>(R.id.mainWebview).loadUrl("javascript:" + "player.getMediaElement().pause()")
    }

    /**
     * Shows the overlay and pauses playback, then reschedules itself 5000 ms later from the
     * finally block, even if posting to the UI thread throws. Playback is paused again every 5
     * seconds until turnOffHeadPhoneDialog removes the callbacks.
     */
    private var showHeadphoneDialog: Runnable = object: Runnable {
        override fun run() {
            try {
                runOnUiThread {
                    audioDialog.visibility = View.VISIBLE
                    pauseNewAudioPlayer()
                }
            } finally {
                mHandler.postDelayed(this, 5000)
            }
        }
    }

    /**
     * Posts to the UI thread, so the download thread, the web client and the network callback can
     * all call it.
     */
    internal fun setLoading(isLoading: Boolean) {
        runOnUiThread {
            findViewById<LinearLayout>(R.id.loadingBlocker).visibility =
                if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Called when each background job completes, and hides the blocker only once both are done. In
     * UAT no playlog manager is built, so the API call alone is enough. Example outside UAT: if
     * the API finishes first, isPlaylogSetup is still false and nothing happens; the playlog job's
     * later call then hides the blocker.
     */
    internal fun checkLoadingLongProcesses() {
        if (!isApiCallComplete) return
        if (isPlaylogSetup || BBOptions.isUat) {
            setLoading(false)
            isFirstRun = false
        }
    }

    /**
     * A null locale is a no-op. Otherwise the locale is set on the shared configuration and as the
     * JVM default. Only the exact string "ar" gets Locale("ar-JO") as the default when western
     * numerals are forced, so "ar_EG" does not.
     */
    private fun setLocale(localeParam: Locale?) {
        localeParam?.let { locale ->
            val metrics = resources.displayMetrics
            val config = resources.configuration
            config?.setLocale(locale)
            Locale.setDefault(if (locale.toString() == "ar" && BBOptions.isArabicForceWesternNumerals) Locale("ar-JO") else locale)
            resources.updateConfiguration(config, metrics)
        }
    }

    private fun setupAudioPlugReceiver() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The receiver reports whether any audio output is plugged. When one is plugged, url stays
        // null and the prompt is hidden; when none is plugged and the current page is a player
        // page, the prompt is shown.
        audioPlugReceiver = BBAudioPlugReceiver(this) { anyPlugged ->
            val url: String? = if (anyPlugged) {
                null
            } else {
                findViewById<WebView>(R.id.mainWebview).url
            }
            if (url != null && isHeadphoneUrl(url))
                turnOnHeadPhoneDialog()
            else
                turnOffHeadPhoneDialog()
        }
        // Listens for wired headset plugs and Bluetooth adapter and connection state changes.
        // onDestroy unregisters it under the same headphoneCheck condition.
        val audioIntent = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        audioIntent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        audioIntent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(audioPlugReceiver, audioIntent)
    }

    /**
     * Blank fields fall back to the configured credentials. For example, an empty user with a
     * typed password sends BBOptions.blueboxUsername plus that password. With no pending handler,
     * proceed is skipped and the dialog is only hidden.
     */
    private fun setupAuthDialog() {
        findViewById<Button>(R.id.authConfirmButton).setOnClickListener {
            var user = findViewById<EditText>(R.id.authUserInput).text.toString()
            var pass = findViewById<EditText>(R.id.authPasswordInput).text.toString()

            user = if (user != "") user else BBOptions.blueboxUsername
            pass = if (pass != "") pass else BBOptions.blueboxPassword

            authHandler?.proceed(user, pass)
            hideAuthDialog(false)
        }

        findViewById<Button>(R.id.authCancelButton).setOnClickListener {
            hideAuthDialog(true)
        }
    }

    /**
     * Builds the clients and settings for mainWebview. The web client gets the connection manager
     * and reports loading through setLoading, and cookies, including third-party cookies on
     * Lollipop and later, are accepted for the page and its downloads.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun setupWebview(passedUrl: String?) {
        val chromeClient = BBChromeClient(findViewById(R.id.fullscreenView))
        val progressBar = findViewById<BBProgressBar>(R.id.progressBar)
        chromeClient.setProgressBar(progressBar)
        webviewClient = BBWebViewClient(connectionManager) { isLoading: Boolean -> setLoading(isLoading) }

        CookieManager.getInstance().setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance()
                .setAcceptThirdPartyCookies(findViewById<WebView>(R.id.mainWebview), true)
        }

        webviewClient.context = this
        // App cache is turned off and clearCache(true) also deletes disk cache files, so each
        // launch fetches content afresh.
        findViewById<WebView>(R.id.mainWebview).settings.setAppCacheEnabled(false)
        findViewById<WebView>(R.id.mainWebview).clearCache(true)
        findViewById<WebView>(R.id.mainWebview).webChromeClient = chromeClient
        findViewById<WebView>(R.id.mainWebview).webViewClient = webviewClient
        findViewById<WebView>(R.id.mainWebview).settings.javaScriptEnabled =
            true
        findViewById<WebView>(R.id.mainWebview).settings.mediaPlaybackRequiresUserGesture =
            false
        findViewById<WebView>(R.id.mainWebview).settings.domStorageEnabled =
            true
        findViewById<WebView>(R.id.mainWebview).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.mainWebview).settings.builtInZoomControls =
            true
        findViewById<WebView>(R.id.mainWebview).settings.displayZoomControls =
            false
        // Color.alpha(0) evaluates to 0, a fully transparent colour, so the window background set
        // in onCreate shows behind the page.
        findViewById<WebView>(R.id.mainWebview).setBackgroundColor(Color.alpha(0))
        findViewById<WebView>(R.id.mainWebview).addJavascriptInterface(
            JsObject(),
            "Bluebox"
        )

        // Forwards touches to the activity's onTouchEvent and returns false, so the WebView still
        // handles them itself.
        findViewById<WebView>(R.id.mainWebview).setOnTouchListener { _, event ->
            onTouchEvent(event)
            false
        }

        // Downloads go through DownloadManager and carry their own site's cookies so authenticated
        // files can be fetched. They fall back to an external viewer if the download does not start.
        findViewById<WebView>(R.id.mainWebview).setDownloadListener { downloadUrl, _, contentDisposition, mimeType, _ ->
            setLoading(true)
            // Without write-storage permission the download is abandoned and the blocker that was
            // just shown is cleared.
            if (!(this.bbCheckPermissions(WRITE_EXTERNAL_STORAGE))) {
                setLoading(false)
                return@setDownloadListener
            }

            // Takes the quoted filename from Content-Disposition, allowing only letters, digits
            // and dots. Any other name, or none, is guessed from the disposition and the URL.
            val regex = Regex("(?<=filename=\")([A-Za-z0-9.]*)(?=\")")
            val fileName = regex.find(contentDisposition)?.value ?: URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            request.apply {
                setTitle(fileName)
                setMimeType(mimeType)
                // Each cookie for the download URL's site is added as its own Cookie header,
                // trimmed of the space left by the split.
                getCookieArray(downloadUrl).forEach {
                    addRequestHeader("Cookie", it.trim())
                }
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            // The returned id identifies this download for the status queries and for removal on
            // fallback.
            val enqueueID: Long = downloadManager.enqueue(request)
            var downloadSuccessful = false
            try {
                // Polling runs on a separate thread so the one-second sleeps do not block the UI
                // thread.
                thread {
                    val downloadQuery = DownloadManager.Query()
                    downloadQuery.setFilterById(enqueueID)
                    // ORing all five status flags makes the query return the download whatever
                    // state it is in.
                    downloadQuery.setFilterByStatus(
                        DownloadManager.STATUS_PENDING
                                or DownloadManager.STATUS_PAUSED
                                or DownloadManager.STATUS_RUNNING
                                or DownloadManager.STATUS_SUCCESSFUL
                                or DownloadManager.STATUS_FAILED
                    )

                    for (index in 0..5) {
                        // Poll the download status once per second, up to six times
                        val cursor: Cursor = downloadManager.query(downloadQuery)
                        if (cursor.moveToFirst()) {
                            val columnIndex: Int = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            when (cursor.getInt(columnIndex)) {
                                // RUNNING counts as success, so the toast appears once the
                                // transfer has started, not when it completes.
                                DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_RUNNING -> {
                                    downloadSuccessful = true
                                    runOnUiThread {
                                        Toast.makeText(
                                            this, getString(R.string.bb_toast_file_download), Toast.LENGTH_LONG).show()
                                    }
                                    setLoading(false)
                                    cursor.close()
                                    break
                                }
                                // A failed download leaves downloadSuccessful false, so the
                                // external-viewer fallback below runs.
                                DownloadManager.STATUS_FAILED -> {
                                    setLoading(false)
                                    cursor.close()
                                    break
                                }
                            }
                        }
                        // Cursors are closed on every pass; the break branches close theirs before
                        // leaving the loop.
                        cursor.close()
                        Thread.sleep(1000)
                    }
                    // Reached after six polls that saw neither RUNNING nor SUCCESSFUL, for example
                    // a download still PENDING. The queued download is removed and the URL is
                    // handed to an external app with ACTION_VIEW.
                    if (!downloadSuccessful) {
                        setLoading(false)
                        downloadManager.remove(enqueueID)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                    }
                }
            } catch (e: Exception) {
                //something went wrong with DownloadManager so open externally
                e.printStackTrace()
                setLoading(false)
                downloadManager.remove(enqueueID)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            }
        }

        // A static setting, so remote debugging of WebView contents is turned off for the whole
        // app process.
        WebView.setWebContentsDebuggingEnabled(false)
        // With an intent URI, the blocker is shown and BBHandlerLauncher runs on a background
        // coroutine; its completion callback finishes this activity on the main thread. Without
        // one, the base URL loads with "?app=true" appended.
        if (passedUrl != null) {
            setLoading(true)
            GlobalScope.launch(Dispatchers.Default) {
                BBHandlerLauncher().launchActivity(this@BBWebActivity, passedUrl) {
                    GlobalScope.launch(Dispatchers.Main) { finish() }
                }
            }
        } else {
            findViewById<WebView>(R.id.mainWebview).loadUrl(BBOptions.blueboxFullURL + "?app=true")
        }
        // From here on, pageListener is called for each finished page.
        webviewClient.setOnPageListener(pageListener)
    }

    private fun turnOffHeadPhoneDialog() {
        // Removing callbacks cancels every pending re-post of the prompt runnable, which stops the
        // 5-second cycle before the overlay is hidden.
        mHandler.removeCallbacks(showHeadphoneDialog)
        runOnUiThread { audioDialog.visibility = View.GONE }
    }

    private fun turnOnHeadPhoneDialog() {
        // Runs the runnable directly on the calling thread, which shows the overlay and starts the
        // 5-second cycle.
        showHeadphoneDialog.run()
    }

    fun exitSDK() {
        // When confirmation is enabled, Yes finishes the activity and No only closes the dialog.
        if (BBOptions.isExitConfirmation) {
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.bb_leave_app))
                setPositiveButton(android.R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    this@BBWebActivity.finish()
                }
                setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
                show()
            }
        } else finish()
    }

    /**
     * Restores the system locale before finishing, taking the first entry of the locale list on N
     * and later or the single locale field on older versions. This resets the shared resources and
     * default locale changed by setLocale.
     */
    override fun finish() {
        val systemLocale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                Resources.getSystem().configuration.locale
            }
        setLocale(systemLocale)
        super.finish()
    }

    /**
     * Returns the value of the last cookie whose text contains cookieName. That is a substring
     * match, so a longer name containing it also matches. Returns null when there are no cookies,
     * no match or no value.
     */
    fun getCookie(siteName: String, cookieName: String): String? {
        var cookieValue: String? = null
        CookieManager.getInstance().getCookie(siteName)?.also { cookieString ->
            for (cookieSet in cookieString.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                if (cookieSet.contains(cookieName)) {
                    // The value is the second piece of the split on "=", so "a=b=c" yields "b",
                    // and a name with no "=" yields null.
                    val cookieSetSplit = cookieSet.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    cookieValue = cookieSetSplit.getOrNull(1)
                }
            }
        }
        return cookieValue
    }

    fun isHeadphoneUrl(url: String): Boolean {
        return url.toLowerCase(Locale.getDefault()).contains("/newplayer")
    }

    /**
     * Does nothing while the web client reports a language change. When the connection is not
     * navigable, both branches show an error toast instead of going back or exiting. At the start
     * of history, back leads to exitSDK.
     */
    override fun onBackPressed() {

        if (webviewClient.languageChanged) return
        if (findViewById<WebView>(R.id.mainWebview).canGoBack()) {
            if (!connectionManager.isNavigable) {
                Toast.makeText(this, getString(R.string.bb_toast_connection_error), Toast.LENGTH_SHORT).show()
            } else {
                findViewById<WebView>(R.id.mainWebview).goBack()
            }
        } else {
            if (!connectionManager.isNavigable) {
                Toast.makeText(this, getString(R.string.bb_toast_connection_error), Toast.LENGTH_SHORT).show()
            } else {
                exitSDK()
            }
        }
    }

    /**
     * The order matters: options are initialised before BBOptions is read, the layout is set
     * before any view lookup, and the blocker stays up until the background work calls
     * checkLoadingLongProcesses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(!BBOptions.isInit) { BBOptions.initOptions(this) }

        setContentView(R.layout.bb_activity_web)
        connectionManager = BBConnectionManager(this)
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false
        setLoading(true)

        // The request uses basic auth with the configured credentials. Its callback runs later,
        // and the playlog setup is started from the same coroutine only outside UAT.
        GlobalScope.launch(Dispatchers.Default) {
            Fuel.get(BBOptions.blueboxFullURL + getString(R.string.bb_main_api) + getString(R.string.bb_api_info) + getString(R.string.bb_api_info_playlog_filter))
                .authentication().basic(BBOptions.blueboxUsername, BBOptions.blueboxPassword)
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.e("qdp error", result.error.toString())
                        }
                        is Result.Success -> {
                            val data = result.value
                            Log.d("qdp success", data.content)
                            // A streaming parse that only reads stateData.routeInfo.flightNumber,
                            // stateData.routeInfo.flightID and stateData.flightToken. For example,
                            // {"stateData":{"routeInfo":{"flightNumber":"X1","flightID":"7"},"flightToken":"t"}}
                            // sets all three. A parse exception is printed, and values assigned
                            // before it remain.
                            try {
                                val reader = JsonReader(StringReader(data.content))
                                reader.use {
                                    reader.beginObject {
                                        while (reader.hasNext()) {
                                            val nameKey = reader.nextName()
                                            if (nameKey == "stateData") {
                                                reader.beginObject() {
                                                    while (reader.hasNext()) {
                                                        val nameKey = reader.nextName()
                                                        if (nameKey == "routeInfo") {
                                                            reader.beginObject() {
                                                                while (reader.hasNext()) {
                                                                    val nameKey = reader.nextName()
                                                                    if (nameKey == "flightNumber") {
                                                                        BBOptions.PlaylogDetails.flightNumber =
                                                                            reader.nextString()
                                                                    }
                                                                    if (nameKey == "flightID") {
                                                                        BBOptions.PlaylogDetails.flightID =
                                                                            reader.nextString()
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (nameKey == "flightToken") {
                                                            BBOptions.PlaylogDetails.flightToken =
                                                                reader.nextString()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Set after both failure and success, so a failed request still lets the
                    // blocker clear.
                    isApiCallComplete = true
                    checkLoadingLongProcesses()
                }

            if (!BBOptions.isUat) {
                GlobalScope.launch(Dispatchers.Default) {
                    // The manager is assigned before the flag is set, so a reader that sees
                    // isPlaylogSetup true also finds the lateinit playlogManager assigned.
                    playlogManager = BBPlaylogManager(this@BBWebActivity)
                    isPlaylogSetup = true
                    checkLoadingLongProcesses()
                }
            }
        }

        val intentUri: Uri? = intent.data
        // intent.data is null for a plain launch, which makes setupWebview load the base URL.
        setupWebview(intentUri?.toString())
        createHeadPhoneDialog()
        // The receiver is registered only when headphone checking is on. The following
        // turnOffHeadPhoneDialog starts with the overlay hidden, which requires
        // createHeadPhoneDialog to have run.
        if (BBOptions.headphoneCheck) setupAudioPlugReceiver()
        turnOffHeadPhoneDialog()
        setupAuthDialog()
        window.setBackgroundDrawable(
            ColorDrawable(resources.getColor(R.color.bbWebviewBackgroundColor))
        )
    }

    /**
     * Stops the prompt cycle so it no longer posts to a destroyed activity. An unregister
     * exception, for example from a receiver that was never registered, is ignored.
     */
    override fun onDestroy() {
        mHandler.removeCallbacks(showHeadphoneDialog)
        if (BBOptions.headphoneCheck) {
            try {
                unregisterReceiver(audioPlugReceiver)
            } catch (e: Exception) {
            }
            audioPlugReceiver = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Stops provisioning polls while paused; onResume starts a new timer through
        // handleProvisioningError.
        if (::provisioningCheck.isInitialized) provisioningCheck.cancel()

        super.onPause()
    }

    /**
     * Once startup has cleared the blocker, each resume hides it again and resets the web client's
     * loading flag. The provisioning content error flag is cleared before the alert is built, so
     * the alert shows only once per flag set.
     */
    override fun onResume() {
        handleProvisioningError()
        if (!isFirstRun) {
            setLoading(false)
            webviewClient.isLoading = false
        }
        setLocale(webviewClient.desiredLocale)

        if (BBOptions.displayProvisionContentError) {
            //Provisioned error
            BBOptions.displayProvisionContentError = false
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.bb_alert_title_media_error))
                setMessage(getString(R.string.bb_alert_message_content_fail_provision))
                setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }

                show()
            }
        }
        super.onResume()
    }

    /**
     * Called with the WebView's auth request; the request waits until the confirm or cancel button
     * is pressed.
     */
    fun showAuthDialog(handler: HttpAuthHandler) {
        authHandler = handler

        findViewById<LinearLayout>(R.id.authDialog)?.visibility = View.VISIBLE
    }

    companion object {
        /**
         * The logger is named after the companion object's class.
         */
        val LOG = Logger.getLogger(Companion::class.java.name)
    }
}
