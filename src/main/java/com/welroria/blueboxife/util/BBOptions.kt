/*
 * A process-wide singleton holding the app's configuration as mutable fields: content URLs, web
 * view credentials, feature flags, version strings and playlog details. Most fields keep their
 * declared defaults until initOptions is called with a Context and fills them from resources.
 * initOptions reads the protocol and base URLs before calling toggleFallbackUrl, because that
 * method builds the full and pause URLs from them. Any code can flip between the primary and
 * fallback URLs later by calling toggleFallbackUrl again.
 */
package com.welroria.blueboxife.util

import android.content.Context
import android.content.pm.PackageManager
import com.welroria.blueboxife.R

object BBOptions {

    var blueboxProtocol = ""
    var blueboxURL = ""
    var blueboxFallbackURL = ""
    var blueboxFullURL = ""
    var blueboxPauseURL = ""
    var blueboxOSPURL = ""
    var blueboxOSPPauseURL = ""
    var blueboxUsername = ""
    var blueboxPassword = ""
    var isStandalone = false
    var deviceAddress: String? = null
    var headphoneCheck = false
    var isExitConfirmation = true
    var isVideoBackSoftbutton = false
    // Keep Western digits even in an Arabic locale
    var isArabicForceWesternNumerals = true
    var isInit = false          // Variable to check if init method is called
    /**
     * Starts as AWAITING_PROVISION, and nothing in this object changes it.
     */
    var deviceProvisioned = BBProvisionManager.Companion.ProvisioningState.AWAITING_PROVISION
    var isUsingFallback = false                 // Variable to check if fallback URL is used
    var isUat = false
    var supportsOSP = false
    var appVersion = ""
    var sdkVersion = ""
    var launchedExternally = false
    var shouldAttemptFallbackUrl = false
    var displayProvisionContentError = false


    /**
     * Every field starts as an empty string, and nothing in this file assigns any of them.
     */
    object PlaylogDetails {
        var flightID = ""
        var currentFilename = ""
        var currentNavpath = ""
        var flightToken = ""
        var flightNumber = ""
    }

    /**
     * Reads sdk_version only while sdkVersion is still empty; any non-empty cached value, such as
     * one set by initOptions, is returned unchanged.
     */
    fun getVersion(context: Context): String {
        if (sdkVersion == "") {
            sdkVersion = context.getString(R.string.sdk_version)
        }
        return sdkVersion
    }

    fun initOptions(context: Context) {
        isInit = true
        //region The code below is for reading values from xml entries
        shouldAttemptFallbackUrl = context.resources.getBoolean(R.bool.bb_fallback_attempt_enabled)
        // These three reads must come before toggleFallbackUrl, which concatenates them into
        // blueboxFullURL and blueboxPauseURL.
        blueboxProtocol = context.resources.getString(R.string.bluebox_protocol)
        blueboxURL = context.resources.getString(R.string.bluebox_url)
        blueboxFallbackURL = context.resources.getString(R.string.bluebox_fallback_url)
        // If bb_fallback_attempt_enabled is false, this passes false even when isUsingFallback was
        // already true, which resets the app to the primary URLs.
        toggleFallbackUrl(context,shouldAttemptFallbackUrl && isUsingFallback) // isUsingFallback may already have been set before init
        // Runs after toggleFallbackUrl has built the pause URL from resources; if the result
        // equals this hard-coded address, the pause URL becomes the full URL instead.
        if(blueboxPauseURL == "https://www.inflight-portal.example"){
            blueboxPauseURL = blueboxFullURL
        }
        blueboxOSPURL = context.resources.getString(R.string.bluebox_osp_url)
        blueboxOSPPauseURL = context.resources.getString(R.string.bluebox_osp_pause_url)
        blueboxUsername = context.resources.getString(R.string.bb_webview_user)
        blueboxPassword = context.resources.getString(R.string.bb_webview_password)
        isUat = context.resources.getBoolean(R.bool.bb_is_uat)
        supportsOSP = context.resources.getBoolean(R.bool.bb_supports_osp)
        headphoneCheck = context.resources.getBoolean(R.bool.bb_headphone_check)
        isExitConfirmation = context.resources.getBoolean(R.bool.bb_exit_confirmation)
        isVideoBackSoftbutton = context.resources.getBoolean(R.bool.bb_video_back_softbutton)
        isArabicForceWesternNumerals = context.resources.getBoolean(R.bool.bb_arabic_force_western_numerals)
            // On NameNotFoundException the trace is printed and appVersion keeps its old value,
            // which is the empty string on a first call.
            try {
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        // Overwritten unconditionally, unlike getVersion, which only fills an empty value.
        sdkVersion = context.getString(R.string.sdk_version)
        //endregion
    }

    /**
     * The protocol string is prepended with no separator, so any separator must already be part of
     * that resource. The OSP URLs are not touched here.
     */
    fun toggleFallbackUrl(context: Context, fallback:Boolean){
        isUsingFallback = fallback
        blueboxFullURL = blueboxProtocol + if (fallback) blueboxFallbackURL else blueboxURL
        // When fallback is true the pause URL comes from bluebox_pause_fallback_url, and when false
        // from bluebox_pause_url.
        blueboxPauseURL = if(fallback) blueboxProtocol + context.resources.getString(R.string.bluebox_pause_fallback_url) else blueboxProtocol + context.resources.getString(R.string.bluebox_pause_url)
    }


}
