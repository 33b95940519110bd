package com.welroria.blueboxife.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * Reads the device's network state. isWiFi and isConnected answer from the last refreshStatus;
 * isNavigable reads the state again each time it is asked.
 */
class BBConnectionManager(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Null before the first refreshStatus or when there is no active network; isWiFi and
     * isConnected then both return false.
     */
    private var networkInfo: NetworkInfo? = null

    /**
     * Refreshes first, so unlike isConnected it never answers from an old snapshot.
     */
    val isNavigable: Boolean
        get() {
            refreshStatus()
            return isConnected()
        }

    fun refreshStatus() {
        @Suppress("DEPRECATION")
        networkInfo = connectivityManager.activeNetworkInfo
    }

    @Suppress("DEPRECATION")
    fun isWiFi(): Boolean = networkInfo?.type == ConnectivityManager.TYPE_WIFI

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = networkInfo?.isConnected == true
}
