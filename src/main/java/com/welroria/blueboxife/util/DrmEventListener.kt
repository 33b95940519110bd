/*
 * Gives ExoPlayer DRM session callbacks default bodies that log key loads, restores, removals and
 * errors under one tag. Implementers must still supply the session acquired and released
 * callbacks, which have no body.
 */
package com.welroria.blueboxife.util

import android.util.Log

import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.source.MediaSource

interface DrmEventListener: DrmSessionEventListener {
    override fun onDrmSessionAcquired(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?)

    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        Log.d("BB-DRMMANAGER", "DRM Keys Loaded")
    }

    /**
     * Prints the stack trace first, then logs the message; a null message is logged as the text
     * "null".
     */
    override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, error: Exception) {
        error.printStackTrace()
        Log.d("BB-DRMMANAGER", error.message.toString())
    }

    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        Log.d("BB-DRMMANAGER", "DRM Keys Restored")
    }

    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        Log.d("BB-DRMMANAGER", "DRM Keys Removed")
    }

    override fun onDrmSessionReleased(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?)
}
