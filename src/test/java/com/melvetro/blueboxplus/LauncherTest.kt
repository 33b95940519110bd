package com.melvetro.blueboxplus

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun startsThroughItsLayoutAndTheme() {
        val activity = Robolectric.buildActivity(LibLauncherActivity::class.java).setup().get()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("Bluebox", (root.getChildAt(0) as TextView).text.toString())
    }
}
