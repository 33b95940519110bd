/*
 * Hosts a BlueboxLauncher for this screen and decides what happens when that launcher calls back
 * into launch() through its callback. A new launcher is built on every resume. If a fallback URL
 * is allowed and not yet in use, one retry is made with it. Otherwise the fallback flag is reset
 * and the app moves to NoConnectionActivity in a fresh task.
 */
package com.melvetro.blueboxplus

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.welroria.blueboxife.BBBaseActivity
import com.welroria.blueboxife.BlueboxLauncher
import com.welroria.blueboxife.util.BBOptions
import com.melvetro.blueboxplus.royaljordanian.R

class LibLauncherActivity : BBBaseActivity() {

    /**
     * Only holds the current launcher; launch() clears it before deciding whether a replacement is
     * needed.
     */
    private var launcher: BlueboxLauncher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lib_launcher)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun onResume() {
        super.onResume()
        // A fresh launcher is built on each resume, so returning from NoConnectionActivity or
        // background starts the attempt over.
        launcher = BlueboxLauncher(this, true, { restartLauncher(this) }, intent)
    }

    companion object {
        private fun restartLauncher(context : LibLauncherActivity) {
            context.launch()
        }
    }

    private fun launch() {
        launcher = null

        if (BBOptions.shouldAttemptFallbackUrl) {
            // First callback with fallback allowed: turn the fallback on and retry once, returning
            // before the no-connection screen is shown.
            if (!BBOptions.isUsingFallback) {
                BBOptions.toggleFallbackUrl(this, true)
                launcher =
                        BlueboxLauncher(this, true, { restartLauncher(this) }, intent)
                return
            } else {
                // Second callback while already on the fallback: turn it off so the next resume
                // does not begin on the fallback, then fall through.
                BBOptions.toggleFallbackUrl(this, false)
            }
        }

        val noConnIntent = Intent(this, NoConnectionActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this activity's task, so Back cannot return to
        // the failed launcher.
        noConnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        noConnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(noConnIntent)
        finish()
    }


}
