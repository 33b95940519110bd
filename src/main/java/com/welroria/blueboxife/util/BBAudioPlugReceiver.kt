package com.welroria.blueboxife.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Tells whether a wired headset or a Bluetooth audio device is connected, and calls back with that
 * on each headset-plug or Bluetooth broadcast it is registered for.
 */
class BBAudioPlugReceiver(context: Context, private val callback: (Boolean) -> Unit) : BroadcastReceiver() {

    /**
     * Declared before isPlugged, whose initializer calls anyPlugged. Property initializers run in
     * declaration order, so moving this below would leave audioManager unset there.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Read once at construction, so it holds the current state before any broadcast arrives.
     */
    var isPlugged: Boolean = anyPlugged()
        private set

    private fun anyPlugged(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADPHONE_TYPES }

    override fun onReceive(context: Context, intent: Intent) {
        // Queries all outputs again instead of reading the intent, so any broadcast, whatever its
        // extras, yields the current state.
        isPlugged = anyPlugged()
        callback(isPlugged)
    }

    companion object {
        private val HEADPHONE_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        )
    }
}
