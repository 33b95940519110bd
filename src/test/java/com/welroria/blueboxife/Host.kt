/*
 * Test helpers whose state lasts across tests in one process: the running server, the activity
 * controllers started, and the app values that reset puts back. Tests call reset first and then
 * start activities through start, so that the next reset can tear those activities down. until,
 * idle and awaitStarted run the main looper in step with real time, so posted work and work on
 * other threads both get to finish.
 */
package com.welroria.blueboxife

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager
import onboard.server.OnboardServer
import onboard.start.Device
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The host's part in tests: the server stand-in, device state, the main looper and app state. */
object Host {
    /**
     * Null while no server runs; server() starts one when needed and serverDown clears it.
     */
    private var running: OnboardServer? = null
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun server(): OnboardServer = running ?: OnboardServer(File("stubs/server/content")).start().also { running = it }

    fun serverDown() { running?.stop(); running = null }

    fun wifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        // Off means there is no active network at all, not a disconnected one, so the code sees
        // null as the active network.
        shadowOf(cm).setActiveNetworkInfo(if (!on) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** A fresh app on Wi-Fi, with decoders and headphones, and the server up; the process-wide state it keeps is set back. */
    fun reset() {
        // an activity left by an earlier test lets go of what it holds (the PA pause port)
        started.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        // Emptied after teardown, so later resets never tear the same controllers down twice.
        started.clear()
        // One server is kept across tests, so its logs are cleared here to keep a test from seeing
        // an earlier test's requests or playlogs.
        server().apply { requests.clear(); playlogs.clear(); paClients.clear() }
        wifi(true)
        Device.decoders()
        Device.headphones(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        BBOptions.apply {
            isInit = false; isUsingFallback = false; launchedExternally = false; deviceAddress = null
            deviceProvisioned = BBProvisionManager.Companion.ProvisioningState.AWAITING_PROVISION
            displayProvisionContentError = false
            BBOptions.PlaylogDetails.apply { flightID = ""; flightNumber = ""; flightToken = ""; currentFilename = ""; currentNavpath = "" }
        }
        // errorShown is a private static field, so only reflection can set it back between tests.
        BBProvisionManager::class.java.getDeclaredField("errorShown").apply { isAccessible = true }.set(null, false)
        File(app.filesDir, "incomplete-playlog.txt").delete()
        // Runs after the values above have been set back.
        BBOptions.initOptions(app)
    }

    /** Runs the main looper, in step with the clock, until done() or the time is up. */
    fun until(ms: Long = 8000, done: () -> Boolean): Boolean {
        // Real wall-clock time, not the looper's clock, so work on other threads gets real time to
        // finish.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper's clock by 20 ms and then sleeps 20 ms, so posted
            // delays and background work move at about the same rate. An 8000 ms wait is at most
            // about 200 passes, and it returns true as soon as done() holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Runs the looper for the whole of ms, because the condition never holds.
     */
    fun idle(ms: Long) { until(ms) { false } }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun awaitStarted(cls: Class<*>, ms: Long = 8000): Intent {
        var found: Intent? = null
        // nextStarted takes intents off the queue in order, so any intent for another class seen
        // while waiting is lost to later checks.
        check(until(ms) { nextStarted()?.takeIf { it.component?.className == cls.name }?.also { found = it } != null }) { "${cls.simpleName} not started" }
        return found!!
    }

    /**
     * The shadow keeps the toast text in a private field, which is read by reflection.
     */
    fun toasts(): List<String> = shadowOf(app).shownToasts.map { toast: Toast ->
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract(toast)) as String
    }

    /** The texts of the dialog on show, if any. */
    fun dialog(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).joinToString("|") }

    /**
     * Collects visible, non-blank texts depth first, so a dialog reads as title, message, then
     * buttons in layout order.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private val started = mutableListOf<ActivityController<*>>()

    /**
     * setup takes the activity through create, start and resume. The controller is recorded so
     * that reset can pause, stop and destroy it later.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { started.add(it) }
}
