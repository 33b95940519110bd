/*
 * Checks BBPlaylogManager, which keeps open reports in incomplete-playlog.txt grouped by item
 * filename. An Ended report posts all gathered items as one XML document to the server and deletes
 * the store. A store left by an earlier run is closed and sent when the next manager is
 * constructed, while an unreadable store is turned into a SerializationError item sent with the
 * next log. returnTimeString's UTC stamp is checked too.
 */
package com.welroria.blueboxife.util.playlog

import com.welroria.blueboxife.Host
import com.welroria.blueboxife.util.BBOptions
import com.welroria.blueboxife.util.returnTimeString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PlaylogTest {
    /**
     * Both are getters, so each read sees the current file and the current server list.
     */
    private val store get() = File(Host.app.filesDir, "incomplete-playlog.txt")
    private val sent get() = Host.server().playlogs

    @Before fun setUp() = Host.reset()

    /**
     * Turns a sent document into pairs of filename and event types, one pair per item, in document
     * order.
     */
    private fun items(xml: String) = Regex("<item filename=\"([^\"]*)\"><playEvents>(.*?)</playEvents>").findAll(xml)
        .map { it.groupValues[1] to Regex("type=\"([^\"]+)\"").findAll(it.groupValues[2]).map { t -> t.groupValues[1] }.toList() }.toList()

    @Test
    fun reportsGatherByFileAndAnEndSendsThemAll() {
        val log = BBPlaylogManager(Host.app)
        log.addEvent(BBReport.PlayReport("t1", "t2", "-1"), "a.mpd")
        assertTrue(store.readText().contains("\"a.mpd\"") && store.readText().contains("\"PLAY\""))
        // Without a filename, the report joins the current item.
        log.addEvent(BBReport.PauseReport("t2", "t3", "User Paused"))
        log.addEvent(BBReport.SeekingReport("t3", "t3"), "b.mpd")
        // After b.mpd starts, a.mpd is gone from the store, yet its events still go out with the
        // next send.
        assertTrue(store.readText().contains("b.mpd") && !store.readText().contains("a.mpd"))
        assertTrue(sent.isEmpty())
        log.addEvent(BBReport.EndedReport("t4", "User Ended"))
        assertEquals(listOf("a.mpd" to listOf("Play", "Pause"), "b.mpd" to listOf("Seeking", "Ended")), items(sent.single()))
        assertFalse(store.exists())
        // An Ended report alone, with a new filename, forms a log of its own.
        log.addEvent(BBReport.EndedReport("t5", "User Ended"), "c.mpd")
        assertEquals(listOf("c.mpd" to listOf("Ended")), items(sent.last()))
    }

    @Test
    fun theDocumentCarriesTheDeviceTheFlightAndEachKindsFields() {
        BBOptions.deviceAddress = "seat-12A"
        BBOptions.PlaylogDetails.apply { flightNumber = "FL183"; flightID = "F1"; flightToken = "tok"; currentNavpath = "Movies/Drama" }
        val log = BBPlaylogManager(Host.app)
        log.addEvent(BBReport.PlayReport("t1", "t2", "800"), "a.mpd")
        log.addEvent(BBReport.LanguageChangedReport("t2", "t2", "fr"))
        log.addEvent(BBReport.EndedReport("t3", "User Ended"))
        val xml = sent.single()
        // The attributes are compared as an exact prefix, so their order matters.
        assertTrue(xml.startsWith("<PlayLog version=\"Android 1.0\" DeviceID=\"a1b2c3\" DeviceIP=\"0.0.0.0\" DeviceAddress=\"seat-12A\" androidAPILevel=\"35\" "))
        assertTrue(xml.contains("navigationPath=\"Movies/Drama\">") && xml.endsWith("</PlayLog>"))
        assertTrue(xml.contains("<flightDetails flightToken=\"tok\" flightID=\"F1\" flightNumber=\"FL183\" />"))
        assertTrue(xml.contains("<playEvent type=\"Play\"><startTime>t1</startTime><currentlyBufferingBitRate>800</currentlyBufferingBitRate><endTime>t2</endTime></playEvent>"))
        assertTrue(xml.contains("<playEvent type=\"Language Changed\"><startTime>t2</startTime><newLanguage>fr</newLanguage><endTime>t2</endTime></playEvent>"))
        // An Ended event puts its reason first and has no endTime.
        assertTrue(xml.contains("<playEvent type=\"Ended\"><reason>User Ended</reason><startTime>t3</startTime></playEvent>"))
        // The log is posted with the device address as the userid.
        assertEquals("POST /api/playlog?userid=seat-12A", Host.server().requests.last())
    }

    @Test
    fun anItemLeftOpenIsClosedAndSentOnTheNextStart() {
        val left = BBPlaylogManager(Host.app)
        left.addEvent(BBReport.PlayReport("t1", "t2", "-1"), "a.mpd")
        // Constructing a manager while a store remains sends it at once. The left item is followed
        // by a second item of the same filename holding "App Terminated", which starts at the last
        // endTime t2, and then "Ended".
        BBPlaylogManager(Host.app)
        val xml = sent.single()
        assertEquals(listOf("a.mpd" to listOf("Play"), "a.mpd" to listOf("App Terminated", "Ended")), items(xml))
        assertTrue(xml.contains("<playEvent type=\"App Terminated\"><startTime>t2</startTime><reason>App force quit by user or device turned off</reason>"))
        assertTrue(xml.contains("<reason>App Termination Recovery</reason>"))
        assertFalse(store.exists())
    }

    @Test
    fun anUnreadableStoreIsSentAsASerializationErrorWithTheNextLog() {
        // This is truncated JSON that cannot be parsed.
        store.writeText("{\"reportsArray\": [")
        val log = BBPlaylogManager(Host.app)
        assertTrue(sent.isEmpty())
        log.addEvent(BBReport.EndedReport("t1", "User Ended"), "a.mpd")
        // The unreadable store becomes a SerializationError item sent ahead of the new one.
        assertEquals(listOf("SerializationError" to listOf("Error", "Ended"), "a.mpd" to listOf("Ended")), items(sent.single()))
    }

    @Test
    fun timesAreStampedInUtc() {
        val utc = SimpleDateFormat("yyyy_MM_dd HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val stamp = returnTimeString()
        // The stamp is formatted as yyyy_MM_dd HH:mm:ss, and its first 16 characters must match
        // the UTC time to the minute.
        assertTrue(stamp.matches(Regex("\\d{4}_\\d{2}_\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertEquals(utc, stamp.substring(0, 16))
    }
}
