package com.welroria.blueboxife.util

import android.content.Context
import android.content.DialogInterface
import android.media.MediaDrm
import android.media.NotProvisionedException
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.welroria.blueboxife.R
import com.github.kittinunf.fuel.Fuel

import com.google.android.exoplayer2.util.Util

private const val TAG = "BB-PROVMANAGER"

/**
 * Holds the context passed to the alert and toast shown during provisioning; the stored
 * provisioning state lives in BBOptions, not here.
 */
class BBProvisionManager(var context: Context) {

    companion object {
        /**
         * Process-wide flag, never reset here, so the alert appears at most once per process
         * however many callers report the error.
         */
        private var errorShown: Boolean = false

        /**
         * Show a provisioning error (if one hasn't been shown already)
         *
         */
        fun showProvisionError(context: Context)
        {
            if(!errorShown)
            {
                // Set before building the dialog, so a failure while showing it still prevents a
                // second attempt.
                errorShown = true

                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setTitle(context.getString(R.string.bb_alert_title_device_not_provisioned))
                alertBuilder.setMessage(context.getString(R.string.bb_alert_message_device_not_provisioned))
                alertBuilder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                alertBuilder.show()
            }
        }

        /**
         *
         * Represents the various provisioning states
         *
         */
        enum class ProvisioningState {
            NOT_PROVISIONED,
            PROVISIONED,
            AWAITING_PROVISION,
            UNKNOWN
        }
    }

    /**
     *
     * Attempt to provision the device
     * - Steps:
     *      - Check if the device is already provisioned -> skip if it is
     *      - Create a new MediaDrm object & attempt to open a session
     *      - If successful -> set device as provisioned
     *      - If not provisioned -> post the provision request to its default URL. If successful, provide the response data
     *          to MediaDrm. Set device as provisioned.
     */
    fun attemptProvision() {
        // BBOptions is read before any DRM work because a stored PROVISIONED state ends the method
        // early.
        val options = BBOptions

        // Initialised lazily so that reading and storing the provisioning state works even if no
        // earlier caller has set it up.
        if(!options.isInit) {
            options.initOptions(context)
        }

        val deviceProvisionStatus = options.deviceProvisioned

        // check if device is already provisioned
        if(deviceProvisionStatus == ProvisioningState.PROVISIONED) {
            return
        }

        // A null result leaves drmManager null, and the whole provisioning block is skipped
        // without changing the stored state.
        val uuidMD = Util.getDrmUuid("widevine")

        val drmManager = if(uuidMD != null) {
             MediaDrm(uuidMD)
        } else {
            null
        }

        drmManager?.let {
            val mediaDrm = it
            // close() is used from API 28, where release() is deprecated; older levels only have
            // release().
            val closeMediaDrm = { if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mediaDrm.close() else mediaDrm.release() }

            // attempt to open a session -- if it's successful, assume that we've been provisioned already
            try {
                // This opened session is never closed by id; on every path only the MediaDrm object
                // is closed or released, which ends its sessions too.
                mediaDrm.openSession()
                Log.i(TAG, "Session opened, device provisioned")
                options.deviceProvisioned = ProvisioningState.PROVISIONED
                closeMediaDrm()
            }
            catch (notprovisioned: NotProvisionedException) { // if it's "NotProvisioned", request provisioning
                Log.d(TAG, "NOT PROVISIONED ERROR")
                val provisionRequest = mediaDrm.provisionRequest

                val siteUrl = provisionRequest.defaultUrl
                // The request data is decoded with the platform default charset and appended
                // unencoded to the default URL.
                val serverUrl = siteUrl + "&signedRequest=" + String(provisionRequest.data)

                // The callback runs after this method has returned, so the stored state changes
                // only once the response arrives; each timeout is 2000 ms.
                Fuel.post(serverUrl).timeout(2000).timeoutRead(2000).response { _, response, _ ->
                    if(response.statusCode == 200) {
                        // update user of successful provision attempt
                        Toast.makeText(context, "Device successfully provisioned", Toast.LENGTH_SHORT).show()
                        // The toast is shown on any 200 response, before the response is accepted
                        // by MediaDrm.
                        try {

                            // provide the provision response data to MediaDrm
                            mediaDrm.provideProvisionResponse(response.body().toByteArray())

                            // assume it was successful because an exception wasn't thrown
                            BBOptions.deviceProvisioned = ProvisioningState.PROVISIONED


                        } catch (statePending: MediaDrm.MediaDrmStateException) {
                            Log.w(TAG, "Media DRM State Exception...")
                            statePending.printStackTrace()
                            // A rejected response leaves the state NOT_PROVISIONED so the next
                            // call tries the whole flow again.
                            BBOptions.deviceProvisioned = ProvisioningState.NOT_PROVISIONED
                        } catch (exception: Exception) {
                            Log.w(TAG, "Media DRM provideProvisionResponse unexpected error...")
                            exception.printStackTrace()
                            // there was a (unknown) error, but assume the device should attempt provisioning again and might succeed
                            BBOptions.deviceProvisioned = ProvisioningState.NOT_PROVISIONED
                        }
                    } else {
                        Log.d(TAG, response.toString())
                        // there was a (unknown) error, but assume the device should attempt provisioning again and might succeed
                        BBOptions.deviceProvisioned = ProvisioningState.NOT_PROVISIONED
                    }
                    closeMediaDrm()
                }
            }
            catch (unknown: Exception) {
                Log.d(TAG, "Unknown provisioning error. Printing stack trace")
                unknown.printStackTrace()
                // UNKNOWN differs from NOT_PROVISIONED but is still not PROVISIONED, so the next
                // call retries as well.
                options.deviceProvisioned = ProvisioningState.UNKNOWN
                closeMediaDrm()
            }
        }
    }

}
