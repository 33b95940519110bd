/*
 * Posts an XML string to a URL on a background thread. doInBackground opens an HTTP POST
 * connection to param[0], writes param[1] as UTF-8 bytes, reads the response code and then
 * disconnects. Any exception is printed and swallowed, and the result is always an empty string.
 */
package com.welroria.blueboxife.util.playlog

import android.os.AsyncTask
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class BBPlayLog: AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg param: String?): String {

        var con: HttpURLConnection? = null
        try {

            val url = URL(param[0])
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "POST"

            val xmlData = param[1]

            con.addRequestProperty("Content-Type", "application/xml")
            con.doOutput = true

            // Create data variable for sent values to server
            val data = (xmlData as String).toByteArray(Charset.forName("UTF-8"))

            val wr = DataOutputStream(con.outputStream)
            wr.write(data)
            wr.flush()
            wr.close()

            // Reading the response code completes the exchange with the server; the value itself
            // is discarded, so a failing status goes unnoticed.
            con.responseCode

        } catch (e: Exception) {
            println("Error "+ e.localizedMessage)
            e.printStackTrace()
        } finally {
            // Closing the connection also releases its socket when the body failed midway.
            con?.disconnect()
        }

        return ""
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
    }


}
