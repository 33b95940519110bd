package com.welroria.blueboxife.contenthandler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.UrlQuerySanitizer
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.beust.klaxon.Klaxon
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.BBPdfViewerActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

class BBHandlerLauncher() {

    // Parse the 'bb://' format to determine id, culture, and platform
    private fun parseUrl(url: String): ParsedBBUrl {
        val sanitizer = UrlQuerySanitizer(url)

        val output: ParsedBBUrl = ParsedBBUrl()

        output.id = sanitizer.getValue("id")
        output.culture = sanitizer.getValue("culture")
        output.platform = sanitizer.getValue("platform")
        return output
    }

    fun launchActivity(context: Context, param: String) {

        // Fire-and-forget form: the outcome is not reported to the caller.
        launchActivity(context, param, null)
    }

    fun launchActivity(context: Context, param: String, callback: ((Boolean) -> Unit)?) {
        if (param.indexOf("bb://") == 0) {
            getPlaylist(context, parseUrl(param)) { playlist ->
                if (playlist != null) {
                    // Keeps the text after the last slash as the file name, so .../media/intro.mp4
                    // gives intro.mp4. It is stored with the nav path before the video starts.
                    BBOptions.PlaylogDetails.currentFilename =
                        playlist.Files[0].Url.substringAfterLast("/")
                    BBOptions.PlaylogDetails.currentNavpath = playlist.Files[0].navPath
                    val intent = Intent(context, BBVideoActivity::class.java)
                    intent.putExtra(
                        "VideoURL",
                        playlist.Files[0].Url
                    )
                    intent.putExtra("VideoTitle", playlist.Files[0].Title)
                    intent.putExtra("LicenseURL", playlist.License)
                    // The device's current locale goes along as the Lang extra.
                    intent.putExtra("Lang", context.resources.configuration.locale)
                    // NEW_TASK lets the start succeed even when the context is not an Activity, as
                    // in the callback path here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ContextCompat.startActivity(context, intent, null)

                    // launchedExternally is set by BlueboxLauncher.launchBluebox when the launch
                    // came from an intent with data. In that case the Activity that received the
                    // link is closed after the video activity starts.
                    if (BBOptions.launchedExternally) {
                        if (context is Activity) {
                            try {
                                context.finish()
                            } catch (e: Exception) {
                                Log.e("CastFinish", "Unable to finish Activity context.")
                            }
                        } else {
                            Log.e(
                                "CastFinish",
                                "Context is not from an Activity. Unable to call finish."
                            )
                        }
                    }

                    // playlist is real. let's go!
                    callback?.invoke(true)

                } else {
                    callback?.invoke(false)
                }
            }
        } else if (param == "initialize") {
            callback?.invoke(false)
        } else {
            callback?.invoke(false)
        }
    }

    fun launchPDF (context: Context) {
        val intent = Intent(context, BBPdfViewerActivity::class.java)
        // NEW_TASK lets a non-Activity context start the viewer; no extras are passed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(context, intent, null)
    }

    private fun getPlaylist(context: Context, parsedUrl: ParsedBBUrl, callback: (PlaylistJson?) -> Unit) {
        // Both requests send the same query parameters. The culture also forms the path of the
        // first request, e.g. the base URL plus /en/.
        val opt : List<Pair<String, String>> = listOf("option" to "com_api",
            "app" to "playlists",
            "resource" to "playlist",
            "format" to "json",
            "isApp" to "true",
            "id" to parsedUrl.id,
            "culture" to parsedUrl.culture,
            "platform" to parsedUrl.platform)
        val req_url: String = BBOptions.blueboxFullURL + "/" + parsedUrl.culture + "/"
        // This is the fallback endpoint, used only after the first request is refused with 401.
        val api_url: String = BBOptions.blueboxFullURL + "/index.php"

        // out stays null unless a response body was parsed, so every failure path hands null to
        // the callback.
        var out: PlaylistJson? = null
        Thread {
            try {
                Fuel.get(req_url, opt)
                    .authentication()
                    .basic(BBOptions.blueboxUsername, BBOptions.blueboxPassword)
                    .responseJson { _, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                val ex = result.error
                                Log.e("qdp error", ex.toString())
                                // Only a 401 on the first URL triggers the retry against
                                // index.php. Any other status, including a failure with no HTTP
                                // response, falls to the toast and ends with null.
                                when (ex.response.statusCode) {
                                    401 -> {
                                        // Retry against the index.php endpoint
                                        println("Unauthorized. Attempting backup URL")
                                        Fuel.get(api_url, opt)
                                            .authentication()
                                            .basic(
                                                BBOptions.blueboxUsername,
                                                BBOptions.blueboxPassword
                                            )
                                            .responseJson { _, _, result2 ->
                                                when (result2) {
                                                    is Result.Failure -> {
                                                        val ex = result2.error
                                                        Log.e("qdp error", ex.toString())
                                                        // A failed retry also ends with a null playlist,
                                                        // without a toast.
                                                        callback(out)
                                                    }
                                                    is Result.Success -> {
                                                        val data = result2.value
                                                        Log.d("qdp success", data.content)
                                                        // The response body is mapped onto PlaylistJson by
                                                        // Klaxon, and its first entry in Files later drives
                                                        // the launch.
                                                        out = Klaxon().parse<PlaylistJson>(data.content)
                                                        callback(out)
                                                    }
                                                }
                                            }
                                    }
                                    else -> {
                                        Toast.makeText(context, "No connection. Cannot load video", Toast.LENGTH_SHORT).show()
                                        callback(out)
                                    }
                                }
                            }
                            is Result.Success -> {
                                val data = result.value
                                Log.d("qdp success", data.content)
                                out = Klaxon().parse<PlaylistJson>(data.content)
                                callback(out)
                            }
                        }
                    }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Exceptions raised while building or starting the request also lead to a null
                // playlist.
                callback(out)
            }
        }.start()
    }
}
