package com.welroria.blueboxife.contenthandler

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.welroria.blueboxife.BBBaseActivity
import com.welroria.blueboxife.R
import com.welroria.blueboxife.util.BBAudioPlugReceiver
import com.welroria.blueboxife.util.BBExitActivity
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager
import com.welroria.blueboxife.util.BBVideoOptions
import com.welroria.blueboxife.util.DrmEventListener
import com.welroria.blueboxife.util.playlog.BBPlaylogManager
import com.welroria.blueboxife.util.playlog.BBReport
import com.welroria.blueboxife.util.playlog.BBReportTypes
import com.welroria.blueboxife.util.returnTimeString
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import d.a.a.a.a1
import d.a.a.a.a3.q0
import d.a.a.a.i2
import d.a.a.a.k1
import d.a.a.a.r2.j0
import d.a.a.a.r2.k0
import d.a.a.a.r2.t
import d.a.a.a.v1
import d.a.a.a.w2.g0
import d.a.a.a.w2.l0
import d.a.a.a.w2.u0
import d.a.a.a.x0
import d.a.a.a.y0
import d.a.a.a.y2.i
import d.a.a.a.y2.l
import d.a.a.a.z2.w
import java.util.Locale
import java.util.logging.Logger

class BBVideoActivity : BBBaseActivity() {

    private var audioPlugReceiver: BBAudioPlugReceiver? = null
    private lateinit var audioManager: AudioManager
    private lateinit var audioDialog: LinearLayout
    private lateinit var btnCancel: Button
    private var papause: BBPaPause? = null
    private var firstRun = true
    var hasEnded = false
    private var userPlaying = true
    private var audioLanguageArray: ArrayList<String> = arrayListOf()
    private var subtitleLanguageArray: ArrayList<String> = arrayListOf()
    private var videoUrl = ""
    private var licenseUrl = ""
    private var videoTitle = ""
    var currentKnownPeriod = 0
    var periodSubDubRefreshed = false
    private lateinit var softBackButton: ImageButton
    private lateinit var videoOptions: BBVideoOptions
    var currentReport: BBReport.BaseReport? = null
    private lateinit var playLogManager: BBPlaylogManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoOptions = BBVideoOptions(this)
        if (savedInstanceState == null) {
            if (intent.extras != null) {
                videoUrl = intent.extras!!.getString("VideoURL", "")
                licenseUrl = intent.extras!!.getString("LicenseURL", "")
                videoTitle = intent.extras!!.getString("VideoTitle", "")
                val configuration = resources.configuration
                        // This casts the "Lang" extra to Locale before checking that it exists. A
                        // missing key gives null, but an extra of another type would throw here.
                        configuration.setLocale(intent.extras!!.get("Lang") as Locale?)
                if(intent.extras!!.containsKey("Lang")) {
                    // For Arabic with Western numerals forced, Locale("ar-JO") is used as the
                    // default instead of the locale that was passed in.
                    val targetLocale: Locale = if (intent.extras!!.get("Lang").toString() == "ar" && BBOptions.isArabicForceWesternNumerals) {
                        Locale("ar-JO")
                    } else {
                        intent.extras!!.get("Lang") as Locale
                    }

                    Locale.setDefault(targetLocale)
                }
                resources.updateConfiguration(resources.configuration, resources.displayMetrics)
            }
        } else {
            // On recreation the URL, licence and title fields are not restored, so they stay as
            // empty strings.
            savedInstanceState.getSerializable("android.intent.extra.alarm.MESSAGE")
        }

        if(!BBOptions.isUat) {
            playLogManager = BBPlaylogManager(this)
        }
        setContentView(R.layout.bb_activity_video)
        // FLAG_SECURE blocks screenshots and screen recording of the protected video.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        showSpinner()
        setDecoration()
        setupVideoPlayer()
        createHeadPhoneDialog()

        if (BBOptions.headphoneCheck) {
            setupAudioPlugReceiver()
        } else {
            turnOffHeadPhoneDialog()
        }

        papause = BBPaPause(object : BBPaPause.OnPaPauseChange {
            override fun onPause() {
                endEvent()
                // PaPauseReport stays open until the next endEvent(), so its length covers the
                // whole announcement.
                currentReport = BBReport.PaPauseReport(returnTimeString(), returnTimeString(), "PA Pause")
                runOnUiThread {
                    paPause()
                    findViewById<LinearLayout>(R.id.paPauseBlocker).visibility = View.VISIBLE
                }
            }

            override fun onPlay() {
                runOnUiThread {
                    paPlay()
                    findViewById<LinearLayout>(R.id.paPauseBlocker).visibility = View.GONE
                }
            }
        })
        papause?.connect()

        findViewById<TextView>(R.id.txtVideoTitle).text = videoTitle

        softBackButton = findViewById(R.id.btnVideoBack)
        if (!BBOptions.isVideoBackSoftbutton) {
            softBackButton.visibility = View.GONE
        }

        softBackButton.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * userPlaying is left untouched here on purpose, so paPlay() can tell whether to resume.
     */
    private fun paPause() {
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.h(false)
    }

    private fun paPlay() {
        // A PA pause only stops the player, while userPlaying keeps the user's own choice. When
        // the PA ends, playback resumes only if the user was playing before it began.
        if (userPlaying) {
            userPlay()
        }
    }

    private fun userPause() {
        userPlaying = false
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.h(userPlaying)
    }

    private fun userPlay() {
        userPlaying = true
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.h(userPlaying)
    }

    //HeadPhone Dialog
    private fun createHeadPhoneDialog() {
        audioDialog = findViewById(R.id.headphoneDialog)
        btnCancel = findViewById(R.id.btnCancel)

        try {
            if (!resources.getBoolean(R.bool.bb_show_headphone_text)) {
                findViewById<TextView>(R.id.txtConnectHeadphones).visibility = View.GONE
            }
        } catch (e: Exception) {
            LOG.warning("Could not change visibility on txtConnectHeadphones")
        }

        btnCancel.setOnClickListener {
            // The hasEnded flag makes sure only one EndedReport is written per session, whichever
            // way the session ends.
            if(!hasEnded) {
                hasEnded = true
                currentReport = BBReport.EndedReport(returnTimeString(), "Returned to home from headphone dialog")
                instantEvent()
            }
            finish()
        }
    }

    private fun turnOnHeadPhoneDialog() {
        runOnUiThread {
            audioDialog.visibility = View.VISIBLE
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.h(false)
        }
    }

    private fun turnOffHeadPhoneDialog() {
        runOnUiThread {
            audioDialog.visibility = View.GONE
            audioDialog.visibility = View.GONE
            // When the dialog closes, the player goes back to the user's own play or pause choice
            // instead of always starting.
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.h(userPlaying)
        }
    }

    override fun onPause() {
        super.onPause()
        userPause()
        // After the session has ended, backgrounding the app is no longer logged.
        if (!hasEnded) {
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.h(false)
            endEvent()
            currentReport = BBReport.EnteredBackgroundReport(returnTimeString(), returnTimeString(), "User pressed home or power button")
            instantEvent()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume comes straight after onCreate. Only later resumes count as a return
        // from the background and re-register the headphone receiver, which onStop() unregistered.
        if (firstRun) {
            this.firstRun = false
        } else {
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.h(userPlaying)
            endEvent()
            currentReport = BBReport.ReturnedFromBackgroundReport(returnTimeString(), returnTimeString())
            instantEvent()
            if (BBOptions.headphoneCheck) {
                setupAudioPlugReceiver()
            } else {
                turnOffHeadPhoneDialog()
            }
            setDecoration()
        }
    }

    override fun onStop() {
        endEvent()
        if (BBOptions.headphoneCheck) {
            try {
                // The receiver may never have been registered, or may already be unregistered, and
                // the exception that unregisterReceiver then throws is ignored.
                unregisterReceiver(audioPlugReceiver)
            } catch (ignored: Exception) {
            }
            audioPlugReceiver = null
        }
        super.onStop()
    }

    override fun onDestroy() {
        endEvent()
        papause?.cleanUp()
        try {
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    companion object {
        val LOG: Logger = Logger.getLogger(this::class.java.name)
    }

    override fun onBackPressed() {
        endEvent()
        if (!hasEnded) {
            hasEnded = true
            currentReport = BBReport.EndedReport(returnTimeString(), "User Ended")
            instantEvent()
        }
        userPause()
        if (BBOptions.launchedExternally) {
            BBExitActivity.ExitActivity.exitApplication(this)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds both lists from scratch, because each period can carry a different set of audio and
     * subtitle tracks. A track is classified by whether the text of its format field contains
     * "audio" or "text"; labels that are null are skipped.
     */
    private fun refreshSubsDubs() {
        audioLanguageArray = arrayListOf()
        subtitleLanguageArray = arrayListOf()
        if (findViewById<StyledPlayerView>(R.id.exoplayerView).player?.J()!!.f > 0) {
            for (i in 0 until findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.J().f) {
                if (findViewById<StyledPlayerView>(R.id.exoplayerView).player?.J()?.d(i)?.d(0)?.o.toString().contains("audio")) {
                    findViewById<StyledPlayerView>(R.id.exoplayerView).player?.J()?.d(i)?.d(0)?.g_2?.let { audioLanguageArray.add(it) }
                    // Only the first audio track found sets the preferred audio language, and only
                    // while the selector has no preferred audio language yet, so a user's earlier
                    // choice is never overwritten.
                    if (videoOptions.trackSelector.t().g_2.size <= 0) {
                        findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.J().d(i).d(0).g_2?.let { videoOptions.updateAudioLanguage(it) }
                    }
                } else if (findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.J().d(i).d(0).o.toString().contains("text")) {
                    findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.J().d(i).d(0).g_2?.let { subtitleLanguageArray.add(it) }
                }
            }
        }
    }

    //Video Views and Init
    private fun setupVideoPlayer() {
        val userAgent = q0.d0(applicationContext, "bbcontenthandlerlib")
        val httpDataSourceFactory = w(userAgent)
        // The same Basic credentials are sent with both the licence requests and the media
        // requests, because handleVideoURL builds its own factory with the same header.
        val auth = BBOptions.blueboxUsername + ":" + BBOptions.blueboxPassword
        val header = "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.DEFAULT)
        httpDataSourceFactory.b(mapOf("Authorization" to header))
        val mediaDrmCallback = k0(licenseUrl, httpDataSourceFactory)

        val drmSessionManager = t.b_2()
            .e(q0.O("widevine")!!, j0.a)
            .a(mediaDrmCallback)
        val renderersFactory = x0(this).i(videoOptions.extendedRendererMode)
        val simpleExoPlayer = i2.b_2(applicationContext, renderersFactory)
            .y(videoOptions.trackSelector)
            .x()
        findViewById<StyledPlayerView>(R.id.exoplayerView).player = simpleExoPlayer
        simpleExoPlayer.Y0(handleVideoURL(drmSessionManager, videoUrl))
        simpleExoPlayer.f()
        simpleExoPlayer.E(object : v1.c_2 {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // ended
                    4 -> {
                        // Reaching the end closes the session with EndedReport before
                        // onBackPressed(). Because hasEnded is already set, the back handler will
                        // not log a second end.
                        endEvent()
                        if (!hasEnded) {
                            currentReport = BBReport.EndedReport(returnTimeString(), "Item Reached End")
                            hasEnded = true
                            instantEvent()
                        }
                        onBackPressed()
                    }
                    // ready
                    3 -> {
                        hideSpinner()
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // reason 1: change requested by the user
                if(reason == 1) {
                    if(playWhenReady) {
                        // The early return keeps the open report when its type already matches, so
                        // repeated play or pause requests do not split one span into several log
                        // entries.
                        if (currentReport?.type == BBReportTypes.PLAY)
                            return
                        endEvent()
                        currentReport = BBReport.PlayReport(returnTimeString(), returnTimeString(), "-1")
                    } else {
                        if (currentReport?.type == BBReportTypes.PAUSE)
                            return
                        endEvent()
                        currentReport = BBReport.PauseReport(returnTimeString(), returnTimeString(), "User Paused")
                    }
                }
            }

            override fun onTracksChanged(trackGroups: u0, trackSelections: l) {
                // The nudge is only done after the first period, never at the start of playback.
                if (simpleExoPlayer.v() > 0) {
                    forceVideoFix(simpleExoPlayer)
                }
                // Refreshes the track lists once on the first track change and then again whenever
                // the period index moves, not on every track change within the same period.
                if (currentKnownPeriod != simpleExoPlayer.v() || !periodSubDubRefreshed) {
                    periodSubDubRefreshed = true
                    currentKnownPeriod = simpleExoPlayer.v()
                    refreshSubsDubs()
                }

                val timeString = returnTimeString()

                if (trackSelections.a > 0) {
                    for (i in 0 until trackSelections.a) {
                        // Only selections whose reason value is 2 are logged as language changes,
                        // so other track selections do not produce a LanguageChangedReport.
                        if(trackSelections.a(i)?.d(0)?.o.toString().contains("audio") && (trackSelections.a(i) as i).m() == 2){
                            val alabel = trackSelections.a(i)?.d(0)?.g_2
                            if (alabel != null) {
                                endEvent()
                                currentReport = BBReport.LanguageChangedReport(timeString, timeString, alabel)
                                instantEvent()
                            }
                        } else if(trackSelections.a(i)?.d(0)?.o.toString().contains("text")){
                            if ((trackSelections.a(i) as i).m() == 2) {
                                val slabel = trackSelections.a(i)?.d(0)?.g_2
                                if (slabel != null) {
                                    endEvent()
                                    currentReport = BBReport.LanguageChangedReport(timeString, timeString, slabel)
                                    instantEvent()
                                }
                            }
                        }
                    }
                }
            }

            override fun onPlayerError(error: y0) {
                endEvent()
                currentReport = BBReport.ErrorReport(returnTimeString(), error.cause?.message.toString())
                instantEvent()
                // The error report is already written by instantEvent(). The EndedReport is left
                // open and is flushed by the endEvent() at the start of onBackPressed(), which
                // also sees hasEnded as true and so does not write a second "User Ended".
                if (!hasEnded) {
                    hasEnded = true
                    currentReport = BBReport.EndedReport(returnTimeString(), "Ended due to error")
                }
                LOG.severe(error.cause?.message)
                onBackPressed()
            }

            override fun onPositionDiscontinuity(reason: Int) {
                // reason 1: seek
                if(reason == 1) {
                    endEvent()
                    currentReport = BBReport.SeekingReport(returnTimeString(), returnTimeString())
                    instantEvent()
                }
            }
        })
        findViewById<StyledPlayerView>(R.id.exoplayerView).setControllerVisibilityListener { i ->
            if (BBOptions.isVideoBackSoftbutton) {
                softBackButton.visibility = i
            }
            findViewById<TextView>(R.id.txtVideoTitle).visibility = i
            // Fullscreen decoration is put back each time the controller hides, because showing
            // the controls can bring back the system bars.
            if (i == View.GONE) {
                this.setDecoration()
            }
        }
    }

    /**
     * Seeks back 500 ms and then forward 1000 ms, so playback ends 500 ms past where it was. At
     * position 60000 it goes to 59500 and then to 60500.
     */
    private fun forceVideoFix(simpleExoPlayer: a1) {
        simpleExoPlayer.Q(simpleExoPlayer.V() - 500)
        simpleExoPlayer.Q(simpleExoPlayer.V() + 1000)
    }

    private fun handleVideoURL(
        drmSessionManager: t,
        videoUrl: String
    ): g0 {
        val userAgent = q0.d0(applicationContext, "bbcontenthandlerlib")
        val httpDataSourceFactory = w(userAgent)
        val auth = BBOptions.blueboxUsername + ":" + BBOptions.blueboxPassword
        val header = "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.DEFAULT)
        httpDataSourceFactory.b(mapOf("Authorization" to header))
        val videoSource: g0
        // Any URL containing "mpd" is treated as DASH, and everything else goes to the other
        // source factory. Both read this.videoUrl rather than the parameter.
        videoSource = if (videoUrl.contains("mpd")) {
            DashMediaSource.Factory(httpDataSourceFactory)
                .c(drmSessionManager)
                .a(k1.b(Uri.parse(this.videoUrl)))
        } else {
            l0.b_2(httpDataSourceFactory)
                .d(drmSessionManager)
                .a(k1.b(Uri.parse(this.videoUrl)))
        }

        videoSource.b(Handler(), object : DrmEventListener {
            override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: g0.a?, error: Exception) {
                super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
                error.printStackTrace()
                // If the device is not provisioned, a flag is set for the provisioning error to be
                // shown elsewhere. Otherwise the user sees a short toast.
                if (BBOptions.deviceProvisioned != BBProvisionManager.Companion.ProvisioningState.PROVISIONED) {
                    BBOptions.displayProvisionContentError = true
                } else {
                    Toast.makeText(this@BBVideoActivity, getString(R.string.bb_drm_error_001), Toast.LENGTH_SHORT).show()
                }
            }
        })
        return videoSource
    }

    private fun setDecoration() {
        runOnUiThread {
            try {
                val decorView: View = window.decorView
                // The value 8 is applied first and then immediately replaced by the full immersive
                // flag set below.
                val uiOptions = 8
                decorView.systemUiVisibility = uiOptions
                // Immersive sticky fullscreen with hidden navigation
                val newUiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
                decorView.systemUiVisibility = newUiOptions
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    //HeadPhone Plug Checks
    private fun setupAudioPlugReceiver() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioPlugReceiver = BBAudioPlugReceiver(this) { isPlugged: Boolean ->
            if (isPlugged) {
                turnOffHeadPhoneDialog()
            } else {
                endEvent()
                currentReport = BBReport.PauseReport(returnTimeString(), returnTimeString(), "Headphones Removed")
                turnOnHeadPhoneDialog()
            }
        }
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        // Bluetooth state and connection changes are included so that wireless headsets also
        // toggle the dialog.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(audioPlugReceiver, filter)
    }

    //Spinner Display
    private fun showSpinner() {
        findViewById<LinearLayout>(R.id.bbVideoLoadingSpinner).visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        findViewById<LinearLayout>(R.id.bbVideoLoadingSpinner).visibility = View.GONE
    }

    //Playlog
    fun endEvent() {
        // Nothing reaches the play log in UAT mode, and playLogManager is only initialised when
        // isUat is false, so this guard must stay in front of every use of it.
        if(!BBOptions.isUat) {
            // A report runs from its creation until the next event starts, so every new report is
            // preceded by endEvent() to stamp and flush the one before it. With no open report
            // this does nothing.
            currentReport?.apply {
                endTime = returnTimeString()
                playLogManager.addEvent(this, BBOptions.PlaylogDetails.getCurrentFilename())
                currentReport = null
            }
        }
    }

    /**
     * Writes currentReport at once and clears it, for point events such as seeks or language
     * changes. currentReport must be non-null here or the !! throws.
     */
    fun instantEvent() {
        if(!BBOptions.isUat) {
            playLogManager.addEvent(currentReport!!, BBOptions.PlaylogDetails.getCurrentFilename())
            currentReport = null
        }
    }
}
