// Stand-in for the onboard media server, which can't be had here. It serves, from its content
// folder, what the app calls: the server check, the web portal, the info and playlist calls, the
// media and the magazine; it keeps the play logs it receives, and it plays the PA system's side of
// the cabin-announcement pause on TCP. Run alone (see README), it takes `pause` and `resume` lines
// on its console.
package onboard.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class OnboardServer(private val content: File, private val port: Int = 8765, private val paPort: Int = 33333) {

    private val settings = Properties().apply { File(content, "server.properties").reader().use { load(it) } }
    private var http: HttpServer? = null
    private var pa: ServerSocket? = null

    /** Each request as "METHOD path?query", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Each play log received, as the XML that was posted. */
    val playlogs = CopyOnWriteArrayList<String>()
    /** Each PA client that registered: its address and the port it listens on. */
    val paClients = CopyOnWriteArrayList<InetSocketAddress>()

    fun start(): OnboardServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        pa = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), paPort))
        }
        Thread({ acceptRegistrations() }, "pa-register").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        http?.stop(0)
        pa?.close()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery
        requests.add("${exchange.requestMethod} $path${query?.let { "?$it" } ?: ""}")
        val params = query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/generate_204.html" -> {
                exchange.responseHeaders.set("Server", settings.getProperty("server"))
                exchange.sendResponseHeaders(204, -1)
            }
            path == settings.getProperty("info") -> authorised(exchange) { send(exchange, 200, File(content, "flight.json")) }
            params["option"] == "com_api" && params["app"] == "playlists" -> authorised(exchange) {
                val playlist = File(content, "playlists/${params["id"]}.json")
                if (params["id"].orEmpty().matches(Regex("\\w+")) && playlist.isFile) send(exchange, 200, playlist)
                else send(exchange, 404, null)
            }
            exchange.requestMethod == "POST" && path == settings.getProperty("playlog") -> {
                val xml = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                playlogs.add(xml)
                println("Play log from ${params["userid"]}:\n$xml")
                send(exchange, 200, null)
            }
            path.startsWith("/media/") -> authorised(exchange) { sendFile(exchange, path) }
            else -> sendFile(exchange, path)
        }
    }

    private fun sendFile(exchange: HttpExchange, path: String) {
        val file = File(content, path).let { if (it.isDirectory) File(it, "index.html") else it }
        val inside = file.canonicalPath.startsWith(content.canonicalPath + File.separator)
        send(exchange, if (inside && file.isFile) 200 else 404, file.takeIf { inside && it.isFile })
    }

    private fun authorised(exchange: HttpExchange, answer: () -> Unit) {
        val expected = "Basic " + Base64.getEncoder().encodeToString(
            "${settings.getProperty("user")}:${settings.getProperty("password")}".toByteArray())
        if (exchange.requestHeaders.getFirst("Authorization")?.trim() == expected) answer()
        else {
            exchange.responseHeaders.set("WWW-Authenticate", "Basic realm=\"onboard\"")
            send(exchange, 401, null)
        }
    }

    private fun send(exchange: HttpExchange, status: Int, file: File?) {
        val body = file?.readBytes() ?: ByteArray(0)
        file?.let { exchange.responseHeaders.set("Content-Type", contentType(it.name)) }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "html" -> "text/html; charset=utf-8"
        "json" -> "application/json"
        "pdf" -> "application/pdf"
        "mpd" -> "application/dash+xml"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    /** A player registers with an encrypted `REGISTER:PORT=n;` line and is answered `REGISTERED`. */
    private fun acceptRegistrations() {
        while (true) {
            val socket = try { pa!!.accept() } catch (e: Exception) { return }
            socket.use {
                val message = decrypt(it.getInputStream().bufferedReader().readLine() ?: return@use)
                val port = Regex("REGISTER:PORT=(\\d+);").find(message)?.groupValues?.get(1) ?: return@use
                paClients.add(InetSocketAddress(it.inetAddress, port.toInt()))
                it.getOutputStream().write(encrypt("REGISTERED").toByteArray())
            }
        }
    }

    /** Sends the encrypted command line (`PA_PAUSE` or `PA_RESUME`) to every registered player. */
    fun announce(command: String) {
        for (client in paClients) {
            try {
                Socket().use { it.connect(client, 2000); it.getOutputStream().write(encrypt(command).toByteArray()) }
            } catch (e: Exception) {
                println("PA client $client: ${e.message}")
            }
        }
    }

    // The PA protocol's encoding: AES/CBC/PKCS5 with a zero IV, Base64 in lines of 76 as Android's
    // DEFAULT flag writes it, one message a line.
    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(settings.getProperty("pa_key").toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
    }

    private fun encrypt(text: String) =
        Base64.getMimeEncoder(76, "\n".toByteArray()).encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray())) + "\n"

    private fun decrypt(line: String) =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(line)))

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = OnboardServer(File(args.firstOrNull() ?: "stubs/server/content")).start()
            println("Onboard server stand-in on http://localhost:8765 and PA port 33333; type pause, resume or quit")
            while (true) {
                when (readLine()?.trim()) {
                    "pause" -> server.announce("PA_PAUSE")
                    "resume" -> server.announce("PA_RESUME")
                    "quit", null -> break
                }
            }
            server.stop()
        }
    }
}
