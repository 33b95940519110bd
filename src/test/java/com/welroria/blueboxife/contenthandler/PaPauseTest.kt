/*
 * Checks BBPaPause against the Host server, and checks BBEncryptClass separately. When connect is
 * called, the player registers with the server on port 43333. Each announced command reaches the
 * OnPaPauseChange callbacks, and cleanUp closes the player's listening socket until connect is
 * called again.
 */
package com.welroria.blueboxife.contenthandler

import com.welroria.blueboxife.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class PaPauseTest {
    /**
     * The pause callbacks append here, possibly from another thread, while the test reads the
     * list. A copy-on-write list allows both.
     */
    private val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val pause = BBPaPause(object : BBPaPause.OnPaPauseChange {
        override fun onPause() { heard.add("pause") }
        override fun onPlay() { heard.add("play") }
    })

    @Before fun setUp() = Host.reset()

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 43333), 500) } }.isSuccess

    @Test
    fun thePlayerRegistersAndHearsEachCommandUntilCleanedUp() {
        pause.connect()
        assertTrue(Host.until { Host.server().paClients.size == 1 })
        assertEquals(43333, Host.server().paClients[0].port)
        // This second connect comes before any announcement. The size check further down shows it
        // adds no second registration.
        pause.connect()
        // "HELLO" is not a pause or resume command, so it adds nothing to heard between "pause"
        // and "play".
        for (command in listOf("PA_PAUSE", "HELLO", "PA_RESUME")) {
            Host.server().announce(command)
            Host.idle(200)
        }
        assertEquals(listOf("pause", "play"), heard)
        assertEquals(1, Host.server().paClients.size)
        pause.cleanUp()
        assertTrue(Host.until { !listening() })
        pause.connect()
        // The server keeps the earlier registration, so a fresh connect after cleanUp brings the
        // list to 2 and reopens the socket.
        assertTrue(Host.until { Host.server().paClients.size == 2 && listening() })
        pause.cleanUp()
    }

    @Test
    fun theCipherTurnsBackIntoTheSameTextAndRefusesAnythingElse() {
        val cipher = BBEncryptClass()
        val sealed = cipher.encryptEncodedString("REGISTER:PORT=43333;")!!
        assertTrue(sealed != "REGISTER:PORT=43333;")
        assertEquals("REGISTER:PORT=43333;", cipher.decryptEncodedString(sealed))
        // A Base64 string that this cipher did not produce decrypts to null rather than to its
        // plain text.
        assertNull(cipher.decryptEncodedString("UEFfUEFVU0U="))
        assertNull(cipher.decryptEncodedString(null))
        assertNull(cipher.encryptEncodedString(null))
    }
}
