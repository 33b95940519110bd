/*
 * Robolectric tests of the launch paths: the launcher activity, an outside link, and a
 * BlueboxLauncher bound to a button. Each test starts from Host.reset, with Wi-Fi on and the
 * server up. Each then checks which activity is started next and with which flags, which toasts
 * were shown, and what BBOptions holds afterwards. Host.awaitStarted and Host.until run the main
 * looper until the asynchronous connection checks answer. serverBack brings the server up again
 * after tests that stopped it.
 */
package com.melvetro.blueboxplus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import com.welroria.blueboxife.BBWebActivity
import com.welroria.blueboxife.BlueboxLauncher
import com.welroria.blueboxife.Host
import com.welroria.blueboxife.NetworkStatus
import com.welroria.blueboxife.contenthandler.BBVideoActivity
import com.welroria.blueboxife.util.BBExitActivity
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager.Companion.ProvisioningState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Top level and not private, so other test classes in this package can use the same item link.
 */
const val LINK = "bb://item?id=1001&culture=en&platform=android"
/**
 * Flags of a start in a fresh, cleared task. They are compared exactly where nothing else is
 * expected, and masked where the started intent carries more flags.
 */
private const val NEW_CLEARED = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Before fun setUp() = Host.reset()
    /**
     * Host.server starts a new server only when none is running, so this undoes any serverDown a
     * test called.
     */
    @After fun serverBack() { Host.server() }

    @Test
    fun connectedThroughTheOspServerOpensThePortal() {
        val splash = Host.start(LibLauncherActivity::class.java).get()
        // The splash's first content child is a group whose first child is the title text view.
        assertEquals("Bluebox", (splash.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text })
        val web = Host.awaitStarted(BBWebActivity::class.java)
        // The portal replaces the launcher's task and opens without an animation.
        assertEquals(NEW_CLEARED or Intent.FLAG_ACTIVITY_NO_ANIMATION, web.flags)
        assertEquals("http://localhost:8765", BBOptions.blueboxFullURL)
        assertEquals("http://localhost:8765", BBOptions.blueboxPauseURL)
        // Before the portal is opened, the launcher checks the server with this request, which
        // lands on the local server.
        assertTrue("GET /generate_204.html" in Host.server().requests)
    }

    @Test
    fun anUnreachableServerTriesTheFallbackOnceThenShowsNoConnection() {
        Host.serverDown()
        val launcher = Host.start(LibLauncherActivity::class.java)
        assertEquals(NEW_CLEARED, Host.awaitStarted(NoConnectionActivity::class.java).flags)
        assertTrue(launcher.get().isFinishing)
        // one failure on the primary address, one on the fallback, which is then left again
        assertEquals(List(2) { "Could not verify the onboard server" }, Host.toasts())
        // After the fallback also fails, the primary address is used again, so the pause URL is
        // back on port 8765. Turning the fallback on then moves both URLs to port 8766.
        assertFalse(BBOptions.isUsingFallback)
        assertEquals("http://127.0.0.1:8765", BBOptions.blueboxPauseURL)
        BBOptions.toggleFallbackUrl(Host.app, true)
        assertEquals("http://127.0.0.1:8766", BBOptions.blueboxFullURL)
        assertEquals("http://127.0.0.1:8766", BBOptions.blueboxPauseURL)
    }

    @Test
    fun offWifiTellsSoAndEndsOnTheNoConnectionScreen() {
        Host.wifi(false)
        val launcher = Host.start(LibLauncherActivity::class.java)
        assertEquals(NEW_CLEARED, Host.awaitStarted(NoConnectionActivity::class.java).flags)
        assertEquals(List(2) { "Please connect to the onboard Wi-Fi" }, Host.toasts())
        assertTrue(launcher.get().isFinishing)
    }

    @Test
    fun openedFromOutsideWithALinkPlaysTheItemAndBackClosesTheApp() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(LINK), Host.app, LibLauncherActivity::class.java)
        val launcher = Host.start(LibLauncherActivity::class.java, intent)
        val video = Host.awaitStarted(BBVideoActivity::class.java)
        assertTrue(BBOptions.launchedExternally)
        // A start from a link does not change provisioning, so the state stays as Host.reset left
        // it.
        assertEquals(ProvisioningState.AWAITING_PROVISION, BBOptions.deviceProvisioned)
        assertTrue(launcher.get().isFinishing)
        assertEquals("Desert Skies", video.getStringExtra("VideoTitle"))

        val player = Host.start(BBVideoActivity::class.java, video).get()
        player.onBackPressed()
        val exit = Host.awaitStarted(BBExitActivity::class.java)
        // Masked, because the exit intent also carries no-animation and exclude-from-recents.
        assertEquals(NEW_CLEARED, exit.flags and NEW_CLEARED)
        // BBExitActivity finishes inside onCreate, so it is already finishing once setup returns.
        assertTrue(Host.start(BBExitActivity::class.java, exit).get().isFinishing)
    }

    @Test
    fun aButtonClickPulsesItAndLaunchesOnceConnected() {
        val activity = Host.start(Activity::class.java).get()
        val pulses = mutableListOf<Animation>()
        // Records every animation started on the button, so the pulse can be seen without drawing.
        val button = object : Button(activity) {
            override fun startAnimation(animation: Animation) { pulses.add(animation); super.startAnimation(animation) }
        }
        BlueboxLauncher(activity, button)
        button.performClick()
        assertTrue(Host.until { pulses.isNotEmpty() })
        assertTrue(pulses[0] is AlphaAnimation)
        // When started from an existing activity, the portal's intent carries neither new-task nor
        // clear-task.
        assertEquals(0, Host.awaitStarted(BBWebActivity::class.java).flags and NEW_CLEARED)
        // Once connected, the button is back at full alpha.
        assertEquals(1f, button.alpha)
    }

    @Test
    fun aFailureDimsTheButtonAndTellsOnlyWhenALaunchWasAsked() {
        Host.serverDown()
        val activity = Host.start(Activity::class.java).get()
        val button = Button(activity)
        val launcher = BlueboxLauncher(activity, button)
        launcher.initialise()
        // initialise alone reports the failure: the button is dimmed to 0.3 and one toast is
        // shown.
        assertTrue(Host.until { button.alpha == 0.3f })
        assertEquals(listOf("Could not verify the onboard server"), Host.toasts())
        button.performClick()
        // without a failure callback the retry count starts again, so each failure is told
        assertTrue(Host.until { Host.toasts().size == 3 })
        // drop(1) skips the toast from initialise. The click adds two more: that entertainment is
        // unavailable, and the failure itself.
        assertEquals(listOf("Entertainment is not available right now", "Could not verify the onboard server"), Host.toasts().drop(1))
    }

    @Test
    fun tryConnectionAnswersThroughItsCallbackAlone() {
        val activity = Host.start(Activity::class.java).get()
        val launcher = BlueboxLauncher(activity)
        val heard = mutableListOf<NetworkStatus>()
        launcher.setOnBlueboxNetworkStateChangedListener { heard.add(it) }
        val answers = mutableListOf<Boolean>()
        // Three rounds, each with its own setup: none, then UAT mode, then Wi-Fi off. Each round
        // waits for its own answer before the next starts, so answers keep the order of the
        // rounds.
        for ((n, step) in listOf({ }, { BBOptions.isUat = true }, { Host.wifi(false) }).withIndex()) {
            step()
            launcher.tryConnection { answers.add(it) }
            assertTrue(Host.until { answers.size == n + 1 })
        }
        // Host.reset does not name isUat among the values it sets back, so it is set back here.
        BBOptions.isUat = false
        // a local address is no onboard server; in UAT the credentials are checked instead
        assertEquals(listOf(false, true, false), answers)
        // tryConnection answers only its own callback: no toast is shown and the state listener
        // hears nothing.
        assertTrue(heard.isEmpty())
        assertTrue(Host.toasts().isEmpty())
    }
}
