/*
 * Small helpers used around app logging: a UTC timestamp string, a substring test, and a blocking
 * write of one play log record through a BBPlayLog task.
 */
package com.welroria.blueboxife.util

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.welroria.blueboxife.util.playlog.BBPlayLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

private const val DATEFORMAT = "yyyy_MM_dd HH:mm:ss"

/* timestamp when logging app events */
@SuppressLint("SimpleDateFormat")
fun returnTimeString(): String {
    val cal = Calendar.getInstance()
    val dateFormat = SimpleDateFormat(DATEFORMAT)
    // Without UTC the same moment would give different strings on devices in different time zones.
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(cal.time)
}

fun stringContainsAny(string: String, comparisonArray: Array<String>): Boolean {
    var stringContains = false

    // Stops at the first match; an empty array gives false.
    for (it in comparisonArray) {
        if(string.contains(it)) {
            stringContains = true
            break
        }
    }

    return stringContains
}

/* Write a play log record and wait for the task to finish */
fun writeToLog(url: String, xml: String) {
    try {
        val writeLog: AsyncTask<String, Void, String> = BBPlayLog()
        writeLog.execute(url, xml)
        // get() blocks the caller until the task ends, and any failure here is only printed.
        writeLog.get()
    }
    catch (exception: Exception) {
        exception.printStackTrace()
    }
}
