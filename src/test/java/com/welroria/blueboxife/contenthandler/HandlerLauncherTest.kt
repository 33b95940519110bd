/*
 * Tests of BBHandlerLauncher.launchActivity. It takes an item link, fetches that item's playlist
 * from the server and starts the video player, and it reports true or false to the callback that
 * answers collects. query is the request expected to be built from the link's id, culture and
 * platform.
 */
package com.welroria.blueboxife.contenthandler

import android.content.Intent
import android.net.Uri
import com.welroria.blueboxife.BBWebActivity
import com.welroria.blueboxife.Host
import com.welroria.blueboxife.util.BBOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HandlerLauncherTest {
    private val link = "bb://item?id=1001&culture=en&platform=android"
    private val query = "?option=com_api&app=playlists&resource=playlist&format=json&isApp=true&id=1001&culture=en&platform=android"
    private val answers = mutableListOf<Boolean>()

    @Before fun setUp() = Host.reset()

    private fun launch(param: String) = BBHandlerLauncher().launchActivity(Host.app, param) { answers.add(it) }

    @Test
    fun aKnownItemStartsThePlayerWithItsPlaylist() {
        launch(link)
        val player = Host.awaitStarted(BBVideoActivity::class.java)
        assertEquals(listOf(true), answers)
        // The playlist is requested under the link's culture as the path.
        assertEquals("GET /en/$query", Host.server().requests.last())
        // The playlog records the file name and navigation path of the item being started.
        assertEquals("manifest.mpd" to "Movies/Drama", BBOptions.PlaylogDetails.run { currentFilename to currentNavpath })
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, player.flags)
        assertEquals(listOf("http://localhost:8765/media/desert/manifest.mpd", "Desert Skies", "http://localhost:8765/license/widevine"),
            listOf("VideoURL", "VideoTitle", "LicenseURL").map { player.getStringExtra(it) })
        // The app's current locale is passed along as a Serializable extra.
        assertEquals(Host.app.resources.configuration.locale, player.getSerializableExtra("Lang") as Locale)
    }

    @Test
    fun refusedCredentialsAreTriedOnIndexPhpThenFail() {
        BBOptions.blueboxPassword = "wrong"
        launch(link)
        assertTrue(Host.until { answers == listOf(false) })
        // A refusal under /en/ leads to one retry of the same query on /index.php. After that,
        // false is reported without a toast.
        assertEquals(listOf("GET /en/$query", "GET /index.php$query"), Host.server().requests)
        assertTrue(Host.toasts().isEmpty())
    }

    @Test
    fun anUnknownItemIsToldAndOtherLinksAreRefusedAtOnce() {
        launch(link.replace("1001", "9999"))
        assertTrue(Host.until { answers == listOf(false) })
        assertEquals(listOf("No connection. Cannot load video"), Host.toasts())
        launch("initialize")
        launch("http://127.0.0.1:8765/media/song.mp3")
        // A parameter that is not an item link is answered false at once with no request, so the
        // single request seen is the unknown item's.
        assertEquals(List(3) { false }, answers)
        assertEquals(1, Host.server().requests.size)
    }

    @Test
    fun thePortalStartedWithALinkHandsItOverAndCloses() {
        val portal = Host.start(BBWebActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link), Host.app, BBWebActivity::class.java)).get()
        Host.awaitStarted(BBVideoActivity::class.java)
        // A portal started with a link hands it to the player and then finishes itself.
        assertTrue(Host.until { portal.isFinishing })
    }
}
