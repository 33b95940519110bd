/*
 * Drives BBVideoActivity under Robolectric through Host. Host starts the activity from an intent
 * and runs a server on localhost:8765 that serves media, records requests, takes play logs and
 * sends announcements. The tests reach the activity's ExoPlayer listener and DRM listener by
 * reflection and feed them events as the player would. They then judge the outcome by the play log
 * the server last received and by which views are visible. Every test must call play first,
 * because activity and player read the controller it sets.
 */
package com.welroria.blueboxife.contenthandler

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.welroria.blueboxife.Host
import com.welroria.blueboxife.R
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager.Companion.ProvisioningState
import com.welroria.blueboxife.util.BBVideoOptions
import com.welroria.blueboxife.util.DrmEventListener
import com.welroria.blueboxife.util.playlog.BBReportTypes
import onboard.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.File
import java.io.IOException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    /**
     * This is set only by play. The getters below throw until then, and after recreate they follow
     * the new activity.
     */
    private lateinit var controller: ActivityController<BBVideoActivity>
    private val activity get() = controller.get()
    private val player get() = activity.findViewById<StyledPlayerView>(R.id.exoplayerView).player as SimpleExoPlayer
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Host is reset before each test, and the play log's current filename is set ahead of the
     * item.
     */
    @Before fun setUp() { Host.reset(); BBOptions.PlaylogDetails.currentFilename = "manifest.mpd" }

    /**
     * This is the one item that the server actually serves.
     */
    private val dash = "http://localhost:8765/media/desert/manifest.mpd"

    /** Plays an item; by default one that the server lacks, whose load is retried for seconds before the player gives up. */
    private fun play(url: String = "http://localhost:8765/media/lost.mp4") {
        controller = Host.start(BBVideoActivity::class.java, Intent(Host.app, BBVideoActivity::class.java)
            .putExtra("VideoURL", url).putExtra("VideoTitle", "Desert Skies")
            .putExtra("LicenseURL", "http://localhost:8765/license/widevine").putExtra("Lang", Locale.FRENCH))
    }

    /**
     * Walks from the object's class up through its superclasses to the first one that declares the
     * named field, then makes it accessible and reads it. If no class in the chain declares it,
     * firstNotNullOf throws NoSuchElementException.
     */
    private fun field(o: Any, name: String): Any = generateSequence<Class<*>>(o.javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(o)

    /** The listener that the activity registered, taken off the player so that tests call it as ExoPlayer would. */
    private fun listener(): Player.EventListener {
        // The three reads go from the player's wrapped player to its listener set and then to that
        // set's holders, each of which wraps one registered listener.
        val holders = field(field(field(player, "player"), "listeners"), "listeners") as Iterable<*>
        // A class name starting with the activity's name also matches its inner and anonymous
        // classes. Removing the listener from the player means that only the test's calls reach it
        // afterwards.
        return (holders.map { field(it!!, "listener") }.first { it.javaClass.name.startsWith(BBVideoActivity::class.java.name) } as Player.EventListener)
            .also { player.removeListener(it) }
    }

    /** The kinds of play event in the last play log that the server received. */
    private fun events(): List<String> {
        // Waits for at least one play log, then returns the type attribute of each playEvent in
        // document order.
        assertTrue(Host.until { Host.server().playlogs.isNotEmpty() })
        return Regex("playEvent type=\"([^\"]+)\"").findAll(Host.server().playlogs.last()).map { it.groupValues[1] }.toList()
    }

    /**
     * Only the last received log is searched.
     */
    private fun logged(text: String) = Host.server().playlogs.last().contains(text)

    @Test
    fun theItemPlaysWithItsCredentialsToItsEnd() {
        play(dash)
        // the media is behind Basic auth on the server: its segments come only with the credentials
        assertTrue(Host.until { "GET /media/desert/manifest-stream1.mp4" in Host.server().requests })
        // The spinner goes away once the item has loaded.
        assertTrue(Host.until { !shown(R.id.bbVideoLoadingSpinner) })
        assertEquals(listOf("Play", "Ended"), events())
        assertTrue(logged("<reason>Item Reached End"))
        assertTrue(activity.isFinishing)
        // once the player is gone, its playback thread ends with it
        val playback = player.playbackLooper.thread
        controller.pause().stop().destroy()
        // Waits at most 5 seconds, then requires the thread to have ended.
        playback.join(5000)
        assertFalse(playback.isAlive)
    }

    @Test
    fun theWindowIsSecureAndImmersiveAndTheTitleFollowsTheController() {
        play()
        assertEquals("fr", Locale.getDefault().language)
        // FLAG_SECURE and immersive sticky are tested as bits within the window flags and the
        // system UI flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertEquals("Desert Skies", activity.findViewById<TextView>(R.id.txtVideoTitle).text)
        assertTrue(shown(R.id.btnVideoBack))
        val view = activity.findViewById<StyledPlayerView>(R.id.exoplayerView)
        view.hideController()
        // Hiding the player's controller also hides the title and the back button, and showing it
        // brings them back.
        assertTrue(Host.until { !shown(R.id.txtVideoTitle) && !shown(R.id.btnVideoBack) })
        view.showController()
        assertTrue(Host.until { shown(R.id.txtVideoTitle) && shown(R.id.btnVideoBack) })
    }

    @Test
    fun turningTheDeviceKeepsThePlayerAndItsItem() {
        play()
        // Kept so that the test can require the same instance after the configuration change.
        val started = activity
        // the device's own configuration, turned: the locale is the device's, not the item's
        val device = Resources.getSystem().configuration
        // The system configuration is copied, turned to landscape, and given swapped width and
        // height in dp.
        val turned = Configuration(device).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = device.screenHeightDp
            screenHeightDp = device.screenWidthDp
        }
        controller.configurationChange(turned)
        // Identity comparison: the activity handles the change itself rather than being recreated.
        assertTrue(started === activity)
        assertEquals("Desert Skies", activity.findViewById<TextView>(R.id.txtVideoTitle).text)
        assertEquals("http://localhost:8765/media/lost.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // made again, as after the process was restored, it plays the same item
        controller.recreate()
        assertEquals("Desert Skies", activity.findViewById<TextView>(R.id.txtVideoTitle).text)
        assertEquals("http://localhost:8765/media/lost.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    @Test
    fun whatTheViewerDoesIsWrittenToThePlayLog() {
        play()
        val events = listener()
        assertTrue(shown(R.id.bbVideoLoadingSpinner))
        // A READY state hides the spinner that was visible during loading.
        events.onPlaybackStateChanged(Player.STATE_READY)
        assertFalse(shown(R.id.bbVideoLoadingSpinner))
        events.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        // A second play request while playing must reuse the open report instead of starting
        // another.
        val open = activity.currentReport
        events.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        assertTrue(open === activity.currentReport)
        events.onPlayWhenReadyChanged(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        events.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
        val arabic = TrackGroup(Format.Builder().setSampleMimeType("audio/mp4a-latm").setLanguage("ar").build())
        events.onTracksChanged(TrackGroupArray(arabic), TrackSelectionArray(FixedTrackSelection(arabic, 0, 0, 2, null)))
        // Stopping and then restarting the activity yields the "Entered Background" and "Returned
        // From Background" events.
        controller.pause().stop()
        controller.start().resume()
        activity.onBackPressed()
        activity.onBackPressed()
        // All of these events arrive in one log and in this order, ending after the back presses.
        assertEquals(listOf("Play", "Pause", "Seeking", "Language Changed", "Entered Background", "Returned From Background", "Ended"), events())
        assertTrue(logged("<reason>User Paused") && logged("<newLanguage>ar") && logged("<reason>User Ended"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorEndsTheItemAndGoesBack() {
        play()
        // The exception's message, "lost", becomes the reason of the Error event.
        listener().onPlayerError(ExoPlaybackException.createForSource(IOException("lost")))
        assertEquals(listOf("Play", "Error", "Ended"), events())
        assertTrue(logged("<reason>lost") && logged("<reason>Ended due to error"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nothingIsLoggedInUat() {
        BBOptions.isInit = true
        BBOptions.isUat = true // the next Host.reset reads the setting again
        play()
        listener().onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        activity.onBackPressed()
        // In UAT, playing and backing out writes no incomplete-playlog.txt.
        assertFalse(File(Host.app.filesDir, "incomplete-playlog.txt").exists())
    }

    @Test
    fun theFirstAudioLanguageBecomesThePreferredOneAndOffDisablesTheAudio() {
        Device.headphones(false) // the item waits behind the headphone dialog
        play(dash)
        val events = listener()
        // Waits for the DASH manifest's tracks. The listener was removed from the player, so the
        // tracks are fed to it by hand.
        assertTrue(Host.until { player.currentTrackGroups.length > 0 })
        events.onTracksChanged(player.currentTrackGroups, player.currentTrackSelections)
        val options = field(activity, "videoOptions") as BBVideoOptions
        // The first audio language seen, "en", becomes the selector's preferred audio language.
        assertEquals(listOf("en"), options.trackSelector.parameters.preferredAudioLanguages)
        options.updateAudioLanguage("Off")
        val mapped = options.trackSelector.currentMappedTrackInfo!!
        // Renderer type 1 is ExoPlayer's audio track type, so this finds the audio renderer that
        // "Off" must disable.
        val audio = (0 until mapped.rendererCount).first { mapped.getRendererType(it) == 1 }
        assertTrue(options.trackSelector.parameters.getRendererDisabled(audio))
    }

    @Test
    fun unpluggingPausesBehindTheHeadphoneDialogAndCancelEndsTheItem() {
        play()
        listener()
        player.playWhenReady = true
        // Unplugging while playing raises the headphone dialog, pauses the player and opens a
        // pause report with the reason "Headphones Removed".
        Device.headphones(false)
        assertTrue(Host.until { shown(R.id.headphoneDialog) })
        assertFalse(player.playWhenReady)
        assertEquals(BBReportTypes.PAUSE to "Headphones Removed", activity.currentReport!!.run { type to reason })
        // Once Robolectric reports a Bluetooth A2DP output and the connection-change broadcast
        // arrives, the dialog closes and playback resumes.
        shadowOf(activity.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()))
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
        assertTrue(Host.until { !shown(R.id.headphoneDialog) })
        assertTrue(player.playWhenReady)
        // Cancel ends the item with the reason "Returned to home from headphone dialog" and
        // finishes the activity.
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        assertEquals(listOf("Play", "Pause", "Ended"), events())
        assertTrue(logged("<reason>Headphones Removed"))
        assertTrue(logged("<reason>Returned to home from headphone dialog"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAnnouncementPausesBehindTheBlockerAndResumesOnlyAUserWhoWasPlaying() {
        play()
        listener()
        // Waits until the activity has registered itself for announcements.
        assertTrue(Host.until { Host.server().paClients.isNotEmpty() })
        player.playWhenReady = true
        Host.server().announce("PA_PAUSE")
        assertTrue(Host.until { shown(R.id.paPauseBlocker) })
        assertFalse(player.playWhenReady)
        assertEquals(BBReportTypes.PAPAUSE, activity.currentReport!!.type)
        Host.server().announce("PA_RESUME")
        assertTrue(Host.until { !shown(R.id.paPauseBlocker) })
        assertTrue(player.playWhenReady)
        // After the activity is paused, a pause and resume announcement still show and hide the
        // blocker, but they leave the player paused.
        controller.pause()
        Host.server().announce("PA_PAUSE")
        assertTrue(Host.until { shown(R.id.paPauseBlocker) })
        Host.server().announce("PA_RESUME")
        assertTrue(Host.until { !shown(R.id.paPauseBlocker) })
        assertFalse(player.playWhenReady)
        controller.stop().destroy()
        // Binding 43333 would throw if the destroyed activity still held the port, so this checks
        // that the port was released.
        java.net.ServerSocket(43333).close()
    }

    @Test
    fun aDrmErrorIsFlaggedOnAnUnprovisionedDeviceAndToldOnAProvisionedOne() {
        play()
        // Follows the player's internals down to the first media source and to the
        // DrmEventListener registered with its DRM event dispatcher.
        val holders = field(field(field(field(player, "player"), "internalPlayer"), "mediaSourceList"), "mediaSourceHolders") as List<*>
        val source = field(field(holders[0]!!, "mediaSource"), "mediaSource")
        val drm = (field(field(source, "drmEventDispatcher"), "listenerAndHandlers") as Iterable<*>)
            .map { field(it!!, "listener") }.first { it is DrmEventListener } as DrmEventListener
        // On a device that is not yet provisioned, a DRM error only sets
        // displayProvisionContentError.
        drm.onDrmSessionManagerError(0, null, IllegalStateException("no licence"))
        assertTrue(BBOptions.displayProvisionContentError)
        BBOptions.displayProvisionContentError = false
        BBOptions.deviceProvisioned = ProvisioningState.PROVISIONED
        drm.onDrmSessionManagerError(0, null, IllegalStateException("no licence"))
        assertFalse(BBOptions.displayProvisionContentError)
        // Once the device is provisioned, the same error leaves the flag clear and shows this
        // toast instead.
        assertEquals(listOf("DRM error 001: this content can't be played"), Host.toasts())
    }
}
