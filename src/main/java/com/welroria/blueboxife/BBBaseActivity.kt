package com.welroria.blueboxife

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.MotionEvent
import android.widget.Toast
import com.welroria.blueboxife.util.BBOptions

open class BBBaseActivity : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Each permission has its own request code so onRequestPermissionsResult can tell results
     * apart. Only WRITE_EXTERNAL_STORAGE's code is handled there.
     */
    enum class BBPermissions(var requestCode: Int, var permissionName: String) {
        WRITE_EXTERNAL_STORAGE(101, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        READ_EXTERNAL_STORAGE(102, Manifest.permission.READ_EXTERNAL_STORAGE),
        INTERNET(103, Manifest.permission.INTERNET),
        BLUETOOTH(104, Manifest.permission.BLUETOOTH)
    }

    /**
     * Check to see we have the necessary permissions for this app, and ask for them if we don't.
     */
    fun bbCheckPermissions(bbPermission: BBPermissions) : Boolean {
        // Below API 23 permissions are granted at install time, so this returns true without
        // asking. False means a request was started, and the answer arrives later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(bbPermission.permissionName) != PackageManager.PERMISSION_GRANTED
        ) {
            // ask user permissions
            requestPermissions(arrayOf(bbPermission.permissionName), bbPermission.requestCode)
            return false
        } else {
            return true
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {


            // Logger for permission requests

            BBPermissions.WRITE_EXTERNAL_STORAGE.requestCode -> {

                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    println("Permission has been granted by user")

                } else {
                    println("Permission has been denied by user")


                }
            }

        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Handle the touch event
        // The MotionEvent object holds information about the touch event

        // Check the type of the event and take appropriate action
        if (ev != null) {
            // ev.action carries the pointer index. A third finger going down (index 2) reads
            // 0x0205, ACTION_POINTER_3_DOWN, not ACTION_POINTER_DOWN (0x05).
            if ( ev.action == MotionEvent.ACTION_POINTER_DOWN || ev.action == MotionEvent.ACTION_DOWN || ev.action == MotionEvent.ACTION_POINTER_3_DOWN
            ) {
                if (ev.pointerCount == 3) {
                    println(ev.action)
                    // A three-finger touch shows the app and SDK versions
                    Toast.makeText(baseContext, "${BBOptions.appVersion}/${BBOptions.sdkVersion}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Return the result as a boolean
        return super.onTouchEvent(ev)
    }

}
