package com.welroria.blueboxife.util

import android.util.Log

import d.a.a.a.r2.z
import d.a.a.a.w2.g0

interface DrmEventListener: z {
    /**
     * Session acquisition and release have no default body, so every implementer must provide
     * them.
     */
    override fun onDrmSessionAcquired(windowIndex: Int, mediaPeriodId: g0.a)

    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: g0.a) {
        Log.d("BB-DRMMANAGER", "DRM Keys Loaded")
    }

    override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: g0.a, error: Exception) {
        error.printStackTrace()
        // A null message is logged as the text "null".
        Log.d("BB-DRMMANAGER", error.message.toString())
    }

    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: g0.a) {
        Log.d("BB-DRMMANAGER", "DRM Keys Restored")
    }

    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: g0.a) {
        Log.d("BB-DRMMANAGER", "DRM Keys Removed")
    }

    override fun onDrmSessionReleased(windowIndex: Int, mediaPeriodId: g0.a)
}
