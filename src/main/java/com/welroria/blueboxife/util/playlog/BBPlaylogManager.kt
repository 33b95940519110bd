/*
 * Keeps a running play log of report items, saves the open item to a file in app storage after
 * each event, and turns all finished items into one XML document when an ended report arrives.
 * Events enter through addEvent, which opens a new item when the filename changes, appends the
 * report and rewrites the file; an ENDED report closes the item and triggers sendPlaylog.
 * Construction reads back any stored item and, if its last report is not ENDED, records a
 * termination and an end so the leftover item is sent at once. sendPlaylog wraps the items in a
 * PlayLog root carrying device details, passes it with a URL to writeToLog, then clears the file
 * and the finished list.
 */
package com.welroria.blueboxife.util.playlog

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import android.util.Xml
import com.beust.klaxon.JsonReader
import com.beust.klaxon.Klaxon
import com.welroria.blueboxife.R
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.returnTimeString
import com.welroria.blueboxife.util.writeToLog
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import org.xmlpull.v1.XmlSerializer

/**
 * Shared state lives in currentItem and completedItems; sendPlaylog locks on the instance while it
 * builds output, but addEvent itself takes no lock.
 */
class BBPlaylogManager(private val ctx: Context) {

    private val TAG: String = "PLAYLOGMANAGER"

    /**
     * Holds the last JSON text read from or written to the file. It is declared before
     * completedItems, so its empty initial value is set first and the text loaded by
     * getSerialisedReports is not overwritten afterwards.
     */
    private var jsonReports: String = ""

    /**
     * The item that incoming reports are appended to. It is null at start, before the first
     * addEvent, and between an ENDED report and the next event.
     */
    private var currentItem: BBReportItem? = null

    /**
     * Finished items waiting to be sent. The file only ever holds the one current item, so this
     * starts with zero or one element: the item read back from a previous run.
     */
    private val completedItems: ArrayList<BBReportItem> = getSerialisedReports()

    init {

        // A stored item that never ended means the app was killed; close it out and send it
        if (completedItems.size > 0) {
            // Only the last item is checked, by the type of the report getLastReport returns. An
            // item whose last report is ENDED was already finished and simply waits here for the
            // next send.
            if (completedItems[completedItems.size - 1].getLastReport().type != BBReportTypes.ENDED) {
                // The termination is dated from where the old item stopped: its last report's
                // endTime, or its startTime when endTime is null.
                val startTime: String =
                    completedItems[completedItems.size - 1].getLastReport().endTime
                        ?: "${completedItems[completedItems.size - 1].getLastReport().startTime}"

                // currentItem is still null here, so passing the stored filename makes addEvent
                // open a fresh item under that name. The stored item itself stays in
                // completedItems, so the output holds the old item followed by a new one carrying
                // the termination report.
                addEvent(
                    BBReport.AppTerminatedReport(
                        startTime,
                        returnTimeString(),
                        "App force quit by user or device turned off"
                    ),
                    completedItems[completedItems.size - 1].filename
                )

                // No filename is passed, so the default keeps the item just opened. Because this
                // report is ENDED, it closes that item and calls sendPlaylog, which writes both
                // items out and deletes the file.
                addEvent(
                    BBReport.EndedReport(
                        returnTimeString(),
                        "App Termination Recovery"
                    )
                )
            }
        }

    }

    /**
     * Writes only currentItem and replaces the file contents, so after a crash at most the open
     * item survives; completed items live only in memory until sent. With no current item it does
     * nothing and the file keeps its previous contents.
     */
    private fun serialiseReports() {
        if (currentItem != null) {
            jsonReports = Klaxon().toJsonString(currentItem!!)

            File(ctx.filesDir, "incomplete-playlog.txt").printWriter().use { out ->
                out.println(jsonReports)
            }
        }
    }

    /**
     * Resets both the in-memory finished list and the file once a playlog has been handed on; the
     * open item, if any, is left in place.
     */
    private fun clearSerialisedReports() {
        jsonReports = ""

        completedItems.clear()

        val file = File(ctx.filesDir, "incomplete-playlog.txt")

        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Reads the file back with the Klaxon streaming reader. The filename key creates the item,
     * navpath fills it in and also sets the global current navpath, and reportsArray is read as a
     * list of objects. Only the filename-before-navpath order matters, because a navpath read
     * before the item exists is not stored on it.
     */
    private fun getSerialisedReports(): ArrayList<BBReportItem> {
        val items: ArrayList<BBReportItem> = ArrayList()

        val file = File(ctx.filesDir, "incomplete-playlog.txt")

        if (file.exists()) {

            // A missing file or empty text yields an empty list, so nothing is recovered.
            jsonReports = file.readText()

            if (jsonReports != "") {

                try {
                    var tempItem: BBReportItem? = null
                    val tempReports = ArrayList<BBReport.BaseReport>()

                    // use closes the reader after parsing, also when an exception escapes to the
                    // catch below.
                    JsonReader(StringReader(jsonReports)).use { reader ->
                        reader.beginObject {
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "filename" -> {
                                        // The navpath starts empty and is filled in by the navpath
                                        // key if present.
                                        tempItem = BBReportItem(reader.nextString(), "")
                                    }
                                    "navpath" -> {

                                        tempItem?.navpath = reader.nextString()

                                        // Restores the global navpath, so later items and the
                                        // PlayLog header use the navpath of the interrupted
                                        // session.
                                        BBOptions.PlaylogDetails.currentNavpath =
                                            "${tempItem?.navpath}"
                                    }
                                    "reportsArray" -> {
                                        reader.beginArray {
                                            while (reader.hasNext()) {
                                                // Each array element is read as a JSON object and
                                                // passed whole to the BaseReport constructor.
                                                tempReports.add(
                                                    BBReport.BaseReport(
                                                        reader.nextObject()
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Reports are attached after the whole object is read, so a
                            // reportsArray key that appears before filename still ends up on the
                            // item.
                            tempItem?.reportsArray = tempReports
                        }
                    }

                    // If the text had no filename key, tempItem is still null here and this
                    // throws. The catch below turns that, like any other parse failure, into the
                    // error item.
                    items.add(tempItem!!)

                } catch (e: Exception) {
                    // Unreadable stored data is replaced by an error item so something is still reported
                    items.add(
                        BBReportItem("SerializationError", "UnknownNavpath").apply {
                            addReport(
                                BBReport.ErrorReport(
                                    returnTimeString(),
                                    "App Serialization Error"
                                )
                            )

                            // Because the error item ends with an ENDED report, init finds it
                            // finished and adds no termination. It is sent along with the next
                            // playlog.
                            addReport(
                                BBReport.EndedReport(
                                    returnTimeString(),
                                    "Initialization error"
                                )
                            )
                        }
                    )
                }
            }
        }

        return items
    }

    /**
     * Entry point for every event. The default filename means keep appending to the current item;
     * any other name that differs from the current item's closes it and opens a new one. Example:
     * with current item "a", addEvent(r, "b") moves "a" to completedItems and appends r to a new
     * "b". With no current item, addEvent(r) opens one named UnknownItem.
     */
    fun addEvent(report: BBReport.BaseReport, filename: String = "UnknownItem") {
        if (currentItem != null) {
            if (filename != "UnknownItem" && filename != currentItem?.filename) {
                newItem(filename)
            }
        } else {
            newItem(filename)
        }

        // currentItem is non-null here, since both branches above leave an item open.
        currentItem?.addReport(report)

        // The file is rewritten before the ENDED check, so even the final report is on disk until
        // sendPlaylog clears it.
        serialiseReports()

        // An ENDED report finishes the item and sends everything finished so far, including items
        // closed earlier by filename changes.
        if (report.type == BBReportTypes.ENDED) {
            closeItem()
            sendPlaylog()
        }
    }

    /**
     * The new item takes the global navpath as it stands at the moment it is opened; later navpath
     * changes do not alter it.
     */
    private fun newItem(filename: String) {
        closeItem()

        currentItem = BBReportItem(filename, BBOptions.PlaylogDetails.currentNavpath)
    }

    /**
     * Moves the open item to the finished list. With no open item it only leaves currentItem null.
     */
    private fun closeItem() {
        if (currentItem != null) completedItems.add(currentItem!!)
        currentItem = null
    }

    /**
     * Writes an element holding value as text. A failure is logged and skipped, so one bad field
     * does not abort the whole playlog.
     */
    private fun writeTextElement(xml: XmlSerializer, tag: String, value: String) {
        try {
            xml.startTag("", tag)
            xml.text(value)
            xml.endTag("", tag)
        } catch (e: Exception) {
            Log.e(TAG, "ERROR = ${e.message}")
        }
    }

    /**
     * Builds the XML for all completed items, adds the device header, hands the result to
     * writeToLog and clears stored data. The body runs under a lock on this instance, so two calls
     * of this method cannot interleave over the list.
     */
    @SuppressLint("HardwareIds")
    private fun sendPlaylog() {

        synchronized(this) {
            val xmlSerializer: XmlSerializer = Xml.newSerializer()

            try {
                val writer = StringWriter()

                xmlSerializer.setOutput(writer)
                // The declaration this writes is the exact text replaced later by the PlayLog
                // root, so the encoding named here must stay in step with the replace below.
                xmlSerializer.startDocument("UTF-16", null)

                for (item in completedItems) {


                    try {
                        // Each item is preceded by an empty flightDetails element whose attributes
                        // come from the global flight values. A failure here is printed, and the
                        // item is still written.
                        xmlSerializer.startTag("", "flightDetails")

                        xmlSerializer.attribute("", "flightToken", BBOptions.PlaylogDetails.flightToken)
                        xmlSerializer.attribute("", "flightID", BBOptions.PlaylogDetails.flightID)
                        xmlSerializer.attribute(
                            "",
                            "flightNumber",
                            BBOptions.PlaylogDetails.flightNumber
                        )

                        xmlSerializer.endTag("", "flightDetails")


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // The item and playEvents elements stay open across the report loop and
                        // are closed after it.
                        xmlSerializer.startTag("", "item")
                        xmlSerializer.attribute("", "filename", item.filename)

                        xmlSerializer.startTag("", "playEvents")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Each report becomes a playEvent. The type attribute is set first because a
                    // serializer accepts attributes only before any child content. Each optional
                    // field is written as a child element only when it is non-null.
                    for (report in item.reportsArray) {
                        xmlSerializer.startTag("", "playEvent")

                        when (report.type) {
                            BBReportTypes.PLAY -> {

                                xmlSerializer.attribute("", "type", "Play")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.currentlyBufferingBitRate != null) writeTextElement(
                                    xmlSerializer,
                                    "currentlyBufferingBitRate",
                                    report.currentlyBufferingBitRate!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.PAUSE -> {
                                xmlSerializer.attribute("", "type", "Pause")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.PAPAUSE -> {
                                xmlSerializer.attribute("", "type", "PAPause")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.SEEKING -> {
                                xmlSerializer.attribute("", "type", "Seeking")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.LANGUAGE_CHANGED -> {
                                xmlSerializer.attribute("", "type", "Language Changed")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.newLanguage != null) writeTextElement(
                                    xmlSerializer,
                                    "newLanguage",
                                    report.newLanguage!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.BUFFERING_BITRATE_CHANGED -> {
                                xmlSerializer.attribute("", "type", "Buffering Bitrate Changed")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.newBufferingBitrate != null) writeTextElement(
                                    xmlSerializer,
                                    "newBufferingBitrate",
                                    report.newBufferingBitrate!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.WIDEVINE_STOPPING_ON_ERROR -> {
                                xmlSerializer.attribute("", "type", "Widevine Stopping On Error")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.ENTERED_BACKGROUND -> {
                                xmlSerializer.attribute("", "type", "Entered Background")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.RETURNED_FROM_BACKGROUND -> {
                                xmlSerializer.attribute("", "type", "Returned From Background")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.APP_TERMINATED -> {
                                xmlSerializer.attribute("", "type", "App Terminated")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            BBReportTypes.USER_RETRY -> {
                                xmlSerializer.attribute("", "type", "User Retry")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            // Idle reports carry only their type; none of their fields are
                            // written.
                            BBReportTypes.SYSTEM_BECAME_IDLE -> {
                                xmlSerializer.attribute("", "type", "System Became Idle")
                            }
                            BBReportTypes.SUBTITLES_SELECTED -> {
                                xmlSerializer.attribute("", "type", "Subtitle Selected")

                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                                if (report.language != null) writeTextElement(
                                    xmlSerializer,
                                    "Language",
                                    report.language!!
                                )
                                if (report.endTime != null) writeTextElement(
                                    xmlSerializer,
                                    "endTime",
                                    report.endTime!!
                                )
                            }
                            // Error and Ended write reason before startTime and have no endTime
                            // element.
                            BBReportTypes.ERROR -> {
                                xmlSerializer.attribute("", "type", "Error")

                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                            }
                            BBReportTypes.ENDED -> {
                                xmlSerializer.attribute("", "type", "Ended")

                                if (report.reason != null) writeTextElement(
                                    xmlSerializer,
                                    "reason",
                                    report.reason!!
                                )
                                if (report.startTime != null) writeTextElement(
                                    xmlSerializer,
                                    "startTime",
                                    report.startTime!!
                                )
                            }
                            else -> {
                                // Any type not listed above is still emitted, as an empty
                                // playEvent marked Unknown.
                                xmlSerializer.attribute("", "type", "Unknown")
                            }
                        }

                        xmlSerializer.endTag("", "playEvent")
                    }

                    xmlSerializer.endTag("", "playEvents")
                    xmlSerializer.endTag("", "item")
                }

                xmlSerializer.endDocument()

                // At this point the text is a declaration followed by sibling flightDetails and
                // item elements, with no single root. The replace below supplies that root.
                var xml = writer.toString()

                val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

                // The navpath is picked in order: the global value if it is non-empty, then the
                // current item's navpath, then the literal UnknownNavpath.
                val navpath: String =
                    when {
                        BBOptions.PlaylogDetails.currentNavpath != "" -> {
                            BBOptions.PlaylogDetails.currentNavpath
                        }
                        currentItem?.navpath != null -> {
                            currentItem?.navpath ?: ""
                        }
                        else -> {
                            "UnknownNavpath"
                        }
                    }

                val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val version = pInfo.versionName
                val androidAPILevel = Build.VERSION.SDK_INT
                val deviceBuild = Build.DEVICE
                val deviceModel = Build.MODEL
                val deviceProduct = Build.PRODUCT
                val deviceBrand = Build.BRAND
                // formatIpAddress turns the integer IPv4 address from the Wi-Fi connection info
                // into dotted text.
                val deviceIP = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)

                val deviceDetails =
                    "Brand:$deviceBrand, Model:$deviceModel, Device:$deviceBuild, Product:$deviceProduct"

                val androidId: String =
                    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                // The configured device address is used when it is non-null, otherwise the Android
                // ID, both in the header and in the URL.
                val device_id = BBOptions.deviceAddress ?: androidId

                val newlog = "Android $version"

                // Turn the XML declaration into the PlayLog root element carrying the device details
                xml = xml.replace(
                    "?xml version='1.0' encoding='UTF-16' ?>",
                    "PlayLog "
                            + "version=\"$newlog\""
                            + " DeviceID=\"$androidId\""
                            + " DeviceIP=\"$deviceIP\""
                            + " DeviceAddress=\"${TextUtils.htmlEncode(device_id)}\""
                            + " androidAPILevel=\"$androidAPILevel\""
                            + " deviceDetails=\"${TextUtils.htmlEncode(deviceDetails)}\""
                            + " navigationPath=\""
                            + TextUtils.htmlEncode(navpath)
                            + "\""
                            + ">"
                )

                // The replace above only opens the root, by rewriting the declaration so that its
                // leading < becomes the start of the PlayLog tag; the closing tag is therefore
                // appended here. If the declaration text does not match exactly, nothing is
                // replaced, but the closing tag is still added.
                xml += "</PlayLog>"

                Log.d("XMLHERE", xml)

                // Deletes a file under the shared Documents folder; failures are printed and
                // ignored.
                try {
                    val xmlFile =
                        File("${Environment.getExternalStorageDirectory()}/Documents/xml.txt")
                    xmlFile.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The URL is built from the base address in BBOptions, the path from the
                // bb_playlog string resource, and the device id as the userid query parameter.
                var passURL =
                    "${BBOptions.blueboxFullURL}/${ctx.getString(R.string.bb_playlog)}?userid=$device_id"

                Log.d(TAG, passURL)

                writeToLog(passURL, xml)

                // Clearing happens only after writeToLog returns. If anything above throws, the
                // catch skips this step, so completed items stay in memory and go out with the
                // next playlog.
                clearSerialisedReports()


            } catch (e: Exception) {
                // Any failure while building the playlog is logged here and not rethrown, so
                // addEvent returns normally.
                Log.e(TAG, "ERROR = ${e.message}")
            }
        }
    }
}
