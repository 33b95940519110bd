package com.welroria.blueboxife.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Closes the app: started in a new cleared task, it finishes at once and removes that task.
 */
class BBExitActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }

    object ExitActivity {
        fun exitApplication(context: Context) {
            val intent = Intent(context, BBExitActivity::class.java)
            // NEW_TASK with CLEAR_TASK leaves this activity alone in its task, so finishing and
            // removing the task closes the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)
        }
    }
}
