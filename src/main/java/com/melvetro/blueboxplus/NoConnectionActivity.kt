/*
 * Shows a no-connection screen with a retry, a demo video and optional shortcuts to airplane-mode
 * and Wi-Fi settings. While the activity is resumed and the device is not yet provisioned, a Timer
 * polls BBOptions.deviceProvisioned every 2000 ms, starting immediately. Polling continues only in
 * the AWAITING_PROVISION state. NOT_PROVISIONED cancels the timer and shows the provisioning
 * error. Any other state just cancels it. onPause cancels the timer, and onResume starts a new
 * one, so at most one poll runs while the screen is visible.
 */
package com.melvetro.blueboxplus

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.welroria.blueboxife.BBBaseActivity
import com.welroria.blueboxife.contenthandler.BBVideoActivity
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBProvisionManager
import com.melvetro.blueboxplus.royaljordanian.R
import java.util.Timer
import java.util.TimerTask

class NoConnectionActivity : BBBaseActivity() {

    /**
     * Assigned only when handleProvisioningError gets past its PROVISIONED check, which is why
     * onPause tests isInitialized before cancelling.
     */
    private lateinit var provisioningCheck: Timer

    private fun handleProvisioningError() {
        if (BBOptions.deviceProvisioned == BBProvisionManager.Companion.ProvisioningState.PROVISIONED) {
            Log.d("BB-NOCONNECTION", "Device already provisioned")
            return
        }

        // A Timer cannot be rescheduled after cancel, so each resume creates a new one.
        provisioningCheck = Timer()
        // Delay 0 and period 2000 ms: the first check runs at once, then every two seconds (0,
        // 2000, 4000 ms…) until cancelled.
        provisioningCheck.schedule(
                object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's background thread; switching to the UI
                        // thread is needed because showProvisionError is given this activity.
                        runOnUiThread {
                            when (val deviceProvisioned = BBOptions.deviceProvisioned) {
                                BBProvisionManager.Companion.ProvisioningState.NOT_PROVISIONED -> {
                                    // Cancelling first stops later ticks from showing the error
                                    // again.
                                    provisioningCheck.cancel()
                                    BBProvisionManager.showProvisionError(this@NoConnectionActivity)
                                }
                                // The only branch that leaves the timer running, so polling keeps
                                // going while a response is awaited.
                                BBProvisionManager.Companion.ProvisioningState.AWAITING_PROVISION -> {
                                    Log.d("BB-NOCONNECTION", "Awaiting Provision Response")
                                }
                                else -> {
                                    Log.d("BB-NOCONNECTION", "Provisioning state is " + deviceProvisioned)
                                    provisioningCheck.cancel()
                                }
                            }
                        }
                    }
                },
                0,
                2000
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_connection)

        val retryButton = findViewById<Button>(R.id.btnConnect)
        val demoButton = findViewById<Button>(R.id.btnDemo)

        // These views are looked up by name at runtime; if a layout lacks them, getIdentifier
        // yields 0, findViewById returns null and the listeners are skipped.
        try {
            val airplaneButton = findViewById<LinearLayout>(
                    this@NoConnectionActivity.resources.getIdentifier(
                            "layout_airplane",
                            "id",
                            this@NoConnectionActivity.packageName
                    )
            )
            val wifiButton = findViewById<LinearLayout>(
                    this@NoConnectionActivity.resources.getIdentifier(
                            "layout_wifi",
                            "id",
                            this@NoConnectionActivity.packageName
                    )
            )
            airplaneButton?.setOnClickListener { openAirplaneSettings(this, it) }
            wifiButton?.setOnClickListener { openWifiSettings(this, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        retryButton.setOnClickListener { retryConnection(this, it) }
        demoButton.setOnClickListener { openDemoVideo(this, it) }
    }

    /*
        life cycle
     */

    override fun onPause() {
        // Without this check, pausing before any timer was created would throw for an
        // uninitialized lateinit property.
        if (::provisioningCheck.isInitialized) {
            provisioningCheck.cancel()
        }
        super.onPause()
    }

    override fun onResume() {
        // Polling starts on each resume, including after returning from the settings screens
        // opened here.
        handleProvisioningError()
        super.onResume()
    }

    companion object{
        private fun openAirplaneSettings(context: NoConnectionActivity, view: View) {
            context.startActivityForResult(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 0)
        }
        private fun openWifiSettings(context: NoConnectionActivity, view: View) {
            context.startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 0)
        }

        /**
         * Starts LibLauncherActivity in a cleared new task and finishes this screen, so the
         * launcher's fallback logic runs again from a fresh resume.
         */
        private fun retryConnection(context: NoConnectionActivity, view: View) {
            val launchIntent = Intent(context, LibLauncherActivity::class.java)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
            context.finish()
        }

        private fun openDemoVideo(context: NoConnectionActivity, view: View) {
            val intent = Intent(context, BBVideoActivity::class.java)
            // The demo path comes from the demo_video_path string resource and is passed under the
            // "VideoURL" extra.
            intent.putExtra("VideoURL",
                    context.getString(R.string.demo_video_path)
            )
            context.startActivity(intent)
        }
    }


}
