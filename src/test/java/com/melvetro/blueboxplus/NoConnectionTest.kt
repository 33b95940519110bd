/*
 * Tests of the no-connection screen and of provisioning. screen sets BBOptions.deviceProvisioned
 * before it starts the activity, so the activity starts with that state. Buttons and rows are
 * clicked, and the intent started next is checked. The alert tests depend on BBProvisionManager's
 * private errorShown flag, which allows one alert per process. Host.reset clears that flag by
 * reflection, and one test clears it again partway through.
 */
package com.melvetro.blueboxplus

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.melvetro.blueboxplus.royaljordanian.R
import com.welroria.blueboxife.Host
import com.welroria.blueboxife.contenthandler.BBVideoActivity
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager
import com.welroria.blueboxife.util.BBProvisionManager.Companion.ProvisioningState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NoConnectionTest {
    /**
     * The dialog texts as Host.dialog joins them with "|": title, message, then the button.
     */
    private val notProvisioned = "Device not provisioned|This device could not be set up to play protected content.|OK"

    @Before fun setUp() = Host.reset()

    private fun screen(state: ProvisioningState = ProvisioningState.PROVISIONED) =
        BBOptions.run { deviceProvisioned = state; Host.start(NoConnectionActivity::class.java) }

    @Test
    fun retryStartsTheLauncherAfreshAndCloses() {
        val activity = screen().get()
        activity.findViewById<Button>(R.id.btnConnect).performClick()
        val next = Host.nextStarted()!!
        assertEquals(LibLauncherActivity::class.java.name, next.component!!.className)
        // Retry replaces this task with a fresh launcher and does not reuse the current one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun demoPlaysTheDemoVideoFromTheServer() {
        screen().get().findViewById<Button>(R.id.btnDemo).performClick()
        val demo = Host.nextStarted()!!
        assertEquals(BBVideoActivity::class.java.name, demo.component!!.className)
        // The demo URL is built on the server's base address.
        assertEquals("http://localhost:8765/media/demo.mp4", demo.getStringExtra("VideoURL"))
        Host.start(BBVideoActivity::class.java, demo)
        assertTrue(Host.until { "GET /media/demo.mp4" in Host.server().requests })
    }

    @Test
    fun airplaneAndWifiRowsOpenTheirSettings() {
        val activity = screen().get()
        for ((row, action) in listOf("layout_airplane" to Settings.ACTION_AIRPLANE_MODE_SETTINGS, "layout_wifi" to Settings.ACTION_WIFI_SETTINGS)) {
            activity.findViewById<View>(activity.resources.getIdentifier(row, "id", activity.packageName)).performClick()
            // Settings screens are started for a result, so they are read from the activity's
            // result queue and not from the app's queue.
            assertEquals(action, shadowOf(activity).nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun notProvisionedShowsTheAlertOncePerProcess() {
        val activity = screen(ProvisioningState.NOT_PROVISIONED).get()
        assertTrue(Host.until { Host.dialog() == notProvisioned })
        ShadowDialog.getLatestDialog().dismiss()
        // A second call in the same process shows nothing, because errorShown is still set from
        // the first alert.
        BBProvisionManager.showProvisionError(activity)
        assertNull(Host.dialog())
    }

    @Test
    fun pollingGoesOnWhileAwaitingAndStopsOnPauseOrAnotherState() {
        val awaiting = screen(ProvisioningState.AWAITING_PROVISION)
        Host.idle(300)
        BBOptions.deviceProvisioned = ProvisioningState.NOT_PROVISIONED
        // While the state is AWAITING_PROVISION the screen keeps re-reading it, so a change made
        // after 300 ms shows the alert within 4000 ms.
        assertTrue(Host.until(4000) { Host.dialog() == notProvisioned })
        ShadowDialog.getLatestDialog().dismiss()
        awaiting.pause()
        // Cleared again here, so that any alert after this point could only come from the paused
        // screens or from the one started in UNKNOWN.
        BBProvisionManager::class.java.getDeclaredField("errorShown").apply { isAccessible = true }.set(null, false)
        screen(ProvisioningState.AWAITING_PROVISION).pause()
        screen(ProvisioningState.UNKNOWN)
        Host.idle(300)
        BBOptions.deviceProvisioned = ProvisioningState.NOT_PROVISIONED
        Host.idle(2500)
        // 2500 ms pass after the change and still no alert appears: a paused screen does not poll,
        // and neither does one started in UNKNOWN.
        assertNull(Host.dialog())
    }

    @Test
    fun provisioningEndsInTheCodesOwnHandling() {
        BBOptions.isInit = false
        BBOptions.deviceProvisioned = ProvisioningState.PROVISIONED
        // When the state is already PROVISIONED, the call marks the options as initialised and
        // leaves the state as it was.
        BBProvisionManager(Host.app).attemptProvision()
        assertTrue(BBOptions.isInit)
        assertEquals(ProvisioningState.PROVISIONED, BBOptions.deviceProvisioned)
        // this host's MediaDrm can't open a Widevine session: the unknown-error branch takes it
        BBOptions.deviceProvisioned = ProvisioningState.AWAITING_PROVISION
        BBProvisionManager(Host.app).attemptProvision()
        assertEquals(ProvisioningState.UNKNOWN, BBOptions.deviceProvisioned)
    }
}
