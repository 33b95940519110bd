/*
 * Plays one DRM-protected video item full screen with ExoPlayer and keeps a play log of what
 * happens during playback. onCreate reads the URL, license URL and title from the intent. It then
 * builds a player whose media and Widevine license requests carry a Basic auth header, and wires
 * up headphone checks, PA pause and back handling. Every logged event goes through currentReport:
 * endEvent() closes and logs the open report, then a new one is assigned, and instantEvent() logs
 * it at once when it has no duration. hasEnded keeps the ended report to one per session.
 */
package com.welroria.blueboxife.contenthandler

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.AlarmClock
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
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.util.Locale
import java.util.logging.Logger

class BBVideoActivity : BBBaseActivity() {

    /**
     * Null while unregistered; onStop() clears it and onResume() re-registers only when it is
     * null, so the receiver is never registered twice.
     */
    private var audioPlugReceiver: BBAudioPlugReceiver? = null
    private lateinit var audioManager: AudioManager
    private lateinit var audioDialog: LinearLayout
    private lateinit var btnCancel: Button
    /**
     * Delivers PA pause and play callbacks that block or restore playback over the player.
     */
    private var papause: BBPaPause? = null
    /**
     * True until the first onResume(), which arrives straight after onCreate and must not be
     * logged as a return from the background.
     */
    private var firstRun = true
    /**
     * Set by the first path that logs an EndedReport (cancel, back, end of item, error). Later
     * paths check it and skip their own ended report.
     */
    var hasEnded = false
    /**
     * Remembers whether the user wants playback running. paPlay() and turnOffHeadPhoneDialog()
     * restore this value rather than always resuming.
     */
    private var userPlaying = true
    private var audioLanguageArray: ArrayList<String> = arrayListOf()
    private var subtitleLanguageArray: ArrayList<String> = arrayListOf()
    private var videoUrl = ""
    private var licenseUrl = ""
    private var videoTitle = ""
    /**
     * Period index seen by the last subtitle and dub refresh; onTracksChanged compares against it
     * to detect a move to a new period.
     */
    var currentKnownPeriod = 0
    var periodSubDubRefreshed = false
    private lateinit var softBackButton: ImageButton
    private lateinit var videoOptions: BBVideoOptions
    /**
     * The open play-log event. It is logged with an end time by endEvent(), or immediately by
     * instantEvent(), and is null once logged.
     */
    var currentReport: BBReport.BaseReport? = null
    /**
     * Left uninitialised in UAT mode. endEvent() and instantEvent() check the same flag, so they
     * never read it there.
     */
    private lateinit var playLogManager: BBPlaylogManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoOptions = BBVideoOptions(this)
        // The item comes from the intent, which an activity made again after a restore still
        // holds.
        videoUrl = intent.getStringExtra("VideoURL") ?: ""
        licenseUrl = intent.getStringExtra("LicenseURL") ?: ""
        videoTitle = intent.getStringExtra("VideoTitle") ?: ""
        // The locale is applied only on a fresh start.
        if (savedInstanceState == null) {
            if (intent.extras != null) {
                val configuration = resources.configuration
                        configuration.setLocale(intent.extras!!.get("Lang") as Locale?)
                if(intent.extras!!.containsKey("Lang")) {
                    // An "ar" language with the western-numerals option gets Locale("ar-JO"); any
                    // other value is cast straight to Locale.
                    val targetLocale: Locale = if (intent.extras!!.get("Lang").toString() == "ar" && BBOptions.isArabicForceWesternNumerals) {
                        Locale("ar-JO")
                    } else {
                        intent.extras!!.get("Lang") as Locale
                    }

                    Locale.setDefault(targetLocale)
                }
                // Pushes the changed configuration into the resources so strings and layouts load
                // in the chosen locale.
                resources.updateConfiguration(resources.configuration, resources.displayMetrics)
            }
        } else {
            savedInstanceState.getSerializable(AlarmClock.EXTRA_MESSAGE)
        }

        if(!BBOptions.isUat) {
            playLogManager = BBPlaylogManager(this)
        }
        setContentView(R.layout.bb_activity_video)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays such as screen
        // recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        // The spinner stays up until the player listener reports STATE_READY.
        showSpinner()
        setDecoration()
        // The player must be attached before the headphone dialog is toggled, because
        // turnOffHeadPhoneDialog() dereferences it with !!.
        setupVideoPlayer()
        createHeadPhoneDialog()

        if (BBOptions.headphoneCheck) {
            setupAudioPlugReceiver()
        } else {
            turnOffHeadPhoneDialog()
        }

        // The callbacks use runOnUiThread because they touch views and the player. A PA pause
        // closes the open event and opens a PaPauseReport, which is logged by the next endEvent().
        papause = BBPaPause(object : BBPaPause.OnPaPauseChange {
            override fun onPause() {
                endEvent()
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
     * Stops playback without touching userPlaying, so paPlay() can later restore the user's own
     * choice.
     */
    private fun paPause() {
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.setPlayWhenReady(false)
    }

    /**
     * A PA release resumes only if the user was playing; a user-paused video stays paused.
     */
    private fun paPlay() {
        if (userPlaying) {
            userPlay()
        }
    }

    private fun userPause() {
        userPlaying = false
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.setPlayWhenReady(userPlaying)
    }

    private fun userPlay() {
        userPlaying = true
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.player?.setPlayWhenReady(userPlaying)
    }

    //HeadPhone Dialog
    private fun createHeadPhoneDialog() {
        // The dialog is a view inside this layout, not a separate window, and turning it on pauses
        // the player.
        audioDialog = findViewById(R.id.headphoneDialog)
        btnCancel = findViewById(R.id.btnCancel)

        // The try keeps a layout without txtConnectHeadphones, or a missing boolean resource, from
        // stopping activity creation.
        try {
            if (!resources.getBoolean(R.bool.bb_show_headphone_text)) {
                findViewById<TextView>(R.id.txtConnectHeadphones).visibility = View.GONE
            }
        } catch (e: Exception) {
            LOG.warning("Could not change visibility on txtConnectHeadphones")
        }

        btnCancel.setOnClickListener {
            // Logs an EndedReport once, even if back or end-of-item logic runs later, then leaves
            // the activity.
            if(!hasEnded) {
                hasEnded = true
                endEvent()
                currentReport = BBReport.EndedReport(returnTimeString(), "Returned to home from headphone dialog")
                instantEvent()
            }
            finish()
        }
    }

    private fun turnOnHeadPhoneDialog() {
        runOnUiThread {
            audioDialog.visibility = View.VISIBLE
            // The !! throws if no player is attached. setupVideoPlayer() attaches it in onCreate
            // before any dialog toggling.
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.setPlayWhenReady(false)
        }
    }

    private fun turnOffHeadPhoneDialog() {
        runOnUiThread {
            audioDialog.visibility = View.GONE
            // Restores the user's play intent instead of forcing playback, so a video paused
            // before unplugging stays paused.
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.setPlayWhenReady(userPlaying)
        }
    }

    override fun onPause() {
        super.onPause()
        // userPause() clears userPlaying, so the resume path in onResume() leaves the video paused
        // until the user plays it again.
        userPause()
        if (!hasEnded) {
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.setPlayWhenReady(false)
            endEvent()
            // The background report is logged immediately; nothing is logged when playback had
            // already ended.
            currentReport = BBReport.EnteredBackgroundReport(returnTimeString(), returnTimeString(), "User pressed home or power button")
            instantEvent()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume comes straight after onCreate. Only later resumes count as a return
        // from the background and re-register the headphone receiver if onStop() unregistered it.
        if (firstRun) {
            this.firstRun = false
        } else {
            // Closes any open event, logs the return, and reapplies immersive mode, because the
            // system bars may have come back while away.
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.setPlayWhenReady(userPlaying)
            endEvent()
            currentReport = BBReport.ReturnedFromBackgroundReport(returnTimeString(), returnTimeString())
            instantEvent()
            if (BBOptions.headphoneCheck) {
                if (audioPlugReceiver == null) setupAudioPlugReceiver()
            } else {
                turnOffHeadPhoneDialog()
            }
            setDecoration()
        }
    }

    override fun onStop() {
        // Closes the open event before stopping. unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered, hence the swallowed
        // exception.
        endEvent()
        if (BBOptions.headphoneCheck) {
            try {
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
            // Stop and release run in a try because the !! throws if no player was attached.
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.stop()
            findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    companion object {
        val LOG: Logger = Logger.getLogger(this::class.java.name)
    }

    override fun onBackPressed() {
        // endEvent() runs unconditionally so any open report is closed. The EndedReport is added
        // only on the first ending path.
        endEvent()
        if (!hasEnded) {
            hasEnded = true
            currentReport = BBReport.EndedReport(returnTimeString(), "User Ended")
            instantEvent()
        }
        userPause()
        // When launched from outside the app, back closes the whole application rather than
        // returning to a previous screen.
        if (BBOptions.launchedExternally) {
            BBExitActivity.ExitActivity.exitApplication(this)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds both language lists from the current track groups, looking only at each group's
     * first format. A null MIME type becomes the string "null" and matches neither branch.
     */
    private fun refreshSubsDubs() {
        audioLanguageArray = arrayListOf()
        subtitleLanguageArray = arrayListOf()
        if (findViewById<StyledPlayerView>(R.id.exoplayerView).player?.currentTrackGroups!!.length > 0) {
            for (i in 0 until findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.currentTrackGroups.length) {
                if (findViewById<StyledPlayerView>(R.id.exoplayerView).player?.currentTrackGroups?.get(i)?.getFormat(0)?.sampleMimeType.toString().contains("audio")) {
                    findViewById<StyledPlayerView>(R.id.exoplayerView).player?.currentTrackGroups?.get(i)?.getFormat(0)?.language?.let { audioLanguageArray.add(it) }
                    // While the track selector has no preferred audio language, each audio group's
                    // language is passed to videoOptions.updateAudioLanguage().
                    if (videoOptions.trackSelector.parameters.preferredAudioLanguages.size <= 0) {
                        findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.currentTrackGroups.get(i).getFormat(0).language?.let { videoOptions.updateAudioLanguage(it) }
                    }
                } else if (findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.currentTrackGroups.get(i).getFormat(0).sampleMimeType.toString().contains("text")) {
                    findViewById<StyledPlayerView>(R.id.exoplayerView).player!!.currentTrackGroups.get(i).getFormat(0).language?.let { subtitleLanguageArray.add(it) }
                }
            }
        }
    }

    //Video Views and Init
    private fun setupVideoPlayer() {
        val userAgent = Util.getUserAgent(applicationContext, "bbcontenthandlerlib")
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        // The header is "Basic " plus Base64 of "username:password". NO_WRAP keeps line breaks out
        // of the header value.
        val auth = BBOptions.blueboxUsername + ":" + BBOptions.blueboxPassword
        val header = "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
        httpDataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to header))
        // License requests go to licenseUrl through the same authenticated factory as the media
        // requests.
        val mediaDrmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)

        val drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(Util.getDrmUuid("widevine")!!, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(mediaDrmCallback)
        val renderersFactory = DefaultRenderersFactory(this).setExtensionRendererMode(videoOptions.extendedRendererMode)
        val simpleExoPlayer = SimpleExoPlayer.Builder(applicationContext, renderersFactory)
            .setTrackSelector(videoOptions.trackSelector)
            .build()
        // The player is attached to the view before prepare(), so later findViewById lookups of
        // player find it.
        findViewById<StyledPlayerView>(R.id.exoplayerView).player = simpleExoPlayer
        simpleExoPlayer.setMediaSource(handleVideoURL(drmSessionManager, videoUrl))
        simpleExoPlayer.prepare()
        simpleExoPlayer.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        endEvent()
                        if (!hasEnded) {
                            currentReport = BBReport.EndedReport(returnTimeString(), "Item Reached End")
                            hasEnded = true
                            instantEvent()
                        }
                        // Logs the EndedReport once, then leaves through onBackPressed(). There
                        // endEvent() finds nothing open and hasEnded skips a second ended report.
                        onBackPressed()
                    }
                    Player.STATE_READY -> {
                        hideSpinner()
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only user-requested changes are logged. An already open PLAY or PAUSE report is
                // kept, so repeated taps do not split it into many events.
                if(reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                    if(playWhenReady) {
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

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                // After the first period, forceVideoFix() nudges the position on every track
                // change.
                if (simpleExoPlayer.currentPeriodIndex > 0) {
                    forceVideoFix(simpleExoPlayer)
                }
                // Refreshes languages on the first call and on each period change. For example,
                // the first call refreshes, later calls in period 0 skip, and moving to period 1
                // refreshes again.
                if (currentKnownPeriod != simpleExoPlayer.currentPeriodIndex || !periodSubDubRefreshed) {
                    periodSubDubRefreshed = true
                    currentKnownPeriod = simpleExoPlayer.currentPeriodIndex
                    refreshSubsDubs()
                }

                val timeString = returnTimeString()

                if (trackSelections.length > 0) {
                    for (i in 0 until trackSelections.length) {
                        // Only manual selections are logged as language changes, so other track
                        // selections do not produce a LanguageChangedReport.
                        if(trackSelections.get(i)?.getFormat(0)?.sampleMimeType.toString().contains("audio") && (trackSelections.get(i) as ExoTrackSelection).selectionReason == C.SELECTION_REASON_MANUAL){
                            val alabel = trackSelections.get(i)?.getFormat(0)?.language
                            if (alabel != null) {
                                endEvent()
                                currentReport = BBReport.LanguageChangedReport(timeString, timeString, alabel)
                                instantEvent()
                            }
                        } else if(trackSelections.get(i)?.getFormat(0)?.sampleMimeType.toString().contains("text")){
                            if ((trackSelections.get(i) as ExoTrackSelection).selectionReason == C.SELECTION_REASON_MANUAL) {
                                val slabel = trackSelections.get(i)?.getFormat(0)?.language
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

            override fun onPlayerError(error: ExoPlaybackException) {
                endEvent()
                // The error report is logged at once. The EndedReport stays open and is logged
                // with an end time by endEvent() inside onBackPressed().
                currentReport = BBReport.ErrorReport(returnTimeString(), error.cause?.message.toString())
                instantEvent()
                if (!hasEnded) {
                    hasEnded = true
                    currentReport = BBReport.EndedReport(returnTimeString(), "Ended due to error")
                }
                LOG.severe(error.cause?.message)
                onBackPressed()
            }

            override fun onPositionDiscontinuity(reason: Int) {
                // Only seeks produce a report; period transitions and other discontinuities are
                // ignored.
                if(reason == Player.DISCONTINUITY_REASON_SEEK) {
                    endEvent()
                    currentReport = BBReport.SeekingReport(returnTimeString(), returnTimeString())
                    instantEvent()
                }
            }
        })
        // The back button and title follow the controller's visibility. When the controller hides,
        // immersive mode is reapplied.
        findViewById<StyledPlayerView>(R.id.exoplayerView).setControllerVisibilityListener { visibility ->
            if (BBOptions.isVideoBackSoftbutton) {
                softBackButton.visibility = visibility
            }
            findViewById<TextView>(R.id.txtVideoTitle).visibility = visibility
            if (visibility == View.GONE) {
                this.setDecoration()
            }
        }
    }

    /**
     * Seeks back 500 ms, then 1000 ms past the position read after that seek. For 10000 ms this
     * asks for 9500 ms, then 1000 ms past the new reading.
     */
    private fun forceVideoFix(simpleExoPlayer: ExoPlayer) {
        simpleExoPlayer.seekTo(simpleExoPlayer.currentPosition - 500)
        simpleExoPlayer.seekTo(simpleExoPlayer.currentPosition + 1000)
    }

    private fun handleVideoURL(
        drmSessionManager: DefaultDrmSessionManager,
        videoUrl: String
    ): MediaSource {
        val userAgent = Util.getUserAgent(applicationContext, "bbcontenthandlerlib")
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        val auth = BBOptions.blueboxUsername + ":" + BBOptions.blueboxPassword
        val header = "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
        httpDataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to header))
        val videoSource: MediaSource
        // A URL containing "mpd" anywhere is treated as DASH; anything else is loaded as a single
        // progressive file. Both share the DRM session manager.
        videoSource = if (videoUrl.contains("mpd")) {
            DashMediaSource.Factory(httpDataSourceFactory)
                .setDrmSessionManager(drmSessionManager)
                .createMediaSource(MediaItem.fromUri(Uri.parse(this.videoUrl)))
        } else {
            ProgressiveMediaSource.Factory(httpDataSourceFactory)
                .setDrmSessionManager(drmSessionManager)
                .createMediaSource(MediaItem.fromUri(Uri.parse(this.videoUrl)))
        }

        videoSource.addDrmEventListener(Handler(), object : DrmEventListener {
            override fun onDrmSessionAcquired(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {}

            override fun onDrmSessionReleased(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {}

            override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, error: Exception) {
                super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
                error.printStackTrace()
                // On an unprovisioned device, a DRM error only sets a flag for a provisioning
                // error screen; otherwise a short toast is shown.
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
        // Runs on the UI thread because it changes window flags. Called from onCreate, onResume
        // and when the controller hides.
        runOnUiThread {
            try {
                val decorView: View = window.decorView
                val uiOptions = 8
                decorView.systemUiVisibility = uiOptions
                // Immersive sticky fullscreen with hidden navigation
                val newUiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
                // The full immersive flag set replaces the value set just before it.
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
        // On unplug, the open event is closed and a PauseReport is opened; the dialog then pauses
        // the player. Plugging back in hides the dialog and restores userPlaying.
        audioPlugReceiver = BBAudioPlugReceiver(this) { isPlugged: Boolean ->
            if (isPlugged) {
                turnOffHeadPhoneDialog()
            } else {
                endEvent()
                currentReport = BBReport.PauseReport(returnTimeString(), returnTimeString(), "Headphones Removed")
                turnOnHeadPhoneDialog()
            }
        }
        // Wired headset plugs and Bluetooth adapter and connection state changes all reach the
        // receiver.
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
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
        // Does nothing when no report is open. Otherwise it stamps the end time, logs the report
        // under the current playlog file and clears it, so the same report is never logged twice.
        if(!BBOptions.isUat) {
            currentReport?.apply {
                endTime = returnTimeString()
                playLogManager.addEvent(this, BBOptions.PlaylogDetails.currentFilename)
                currentReport = null
            }
        }
    }

    fun instantEvent() {
        if(!BBOptions.isUat) {
            // The !! requires a report to have been assigned just before. Every caller sets
            // currentReport first.
            playLogManager.addEvent(currentReport!!, BBOptions.PlaylogDetails.currentFilename)
            currentReport = null
        }
    }
}
