package com.welroria.blueboxife.contenthandler

import android.util.Log
import com.welroria.blueboxife.util.BBOptions
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Dictionary

/**
 * Public top-level flag, compiled into BBPaPauseKt.
 */
const val ENCRYPTED : Boolean = true

/**
 * Log tag shared by the PA pause classes in this package.
 */
internal const val TAG = "PAPAUSE"

internal class BBPaPause
(private var pauseListener: OnPaPauseChange) {
    private var serverThread: ServerThread? = null
    var sSocket: Socket? = null
    private var clientThread: ClientThread? = null
    /** Call back listener used by the video player to know if it has to pause or play */
    interface OnPaPauseChange {
        /** PA system has issued a PA PAUSE command */
        fun onPause()
        /** PA system has issued a PA RESUME command */
        fun onPlay()
    }
    /**
     * The following methods is used by thread to read the feedback sent by
     * the client connected to this server
     *
     * @param socket the socket object of the client
     */
    private fun readFromSocket(socket: Socket) {
        val buf = ByteArray(1024)
        var c = -1
        var message = ""
        var count = 0

        try {
            val `is` = socket.getInputStream()

            do {
                c = `is`.read()
                // Reading stops at a newline (byte 10), at end of stream, or when the 1024-byte
                // buffer is full, so one message is at most one line.
                if (c == 10 || c == -1) break
                buf[count++] = c.toByte()

            } while (c != -1 && count < buf.size)
            //Close Input Stream; the socket is closed in finally

            `is`.close()
        } catch (e: Exception) {
            Log.d(TAG, "test try Input: " + e.message)
        } finally {
            socket.close()
        }

        try {
            // The whole buffer is converted, so unused trailing zero bytes follow the message text
            // into the decrypt call.
            message = String(buf)
            val enc = BBEncryptClass()

            // Prefixing with "" turns a null result from decryption into the text "null", so the
            // contains checks never see null.
            message = "" + enc.decryptEncodedString(message)
            Log.d(TAG, "Message : $message")
            // Both checks run independently; a message holding both commands fires onPause and
            // then onPlay.
            if (message.contains("PA_PAUSE")) {
                pauseListener.onPause()
            }
            if (message.contains("PA_RESUME")) {
                pauseListener.onPlay()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * The following methods calls the client thread and the server thread to start the handshake with
     * the Blue Box PA System
     *
     * @return true if the client and server threads were started
     */
    private fun callClientServer(): Boolean {
        var valid = false
        // A second connect call does nothing while a client thread is held, and returns false.
        if (clientThread == null) {
            try {
                // The client registers with the PA system on port 33333 and tells it to call back
                // on 43333, the port the server thread binds.
                clientThread = ClientThread(BBOptions.blueboxPauseURL, 33333)
                clientThread!!.setDaemon(true)
                clientThread!!.start()
                try {
                    if (serverThread != null) {
                        try {
                            // Any previous server thread is interrupted and dropped before a new
                            // one binds the same port.
                            serverThread!!.interrupt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        serverThread = null
                    }
                    serverThread = ServerThread()
                    serverThread!!.setDaemon(true)
                    serverThread!!.start()
                } catch (e: Exception) {
                    if (serverThread != null) {
                        serverThread!!.setExitServer()
                        serverThread = null
                    }
                    Log.d(TAG, "Unable to create listening server")
                }
                // This is reached even when the server thread failed to start; only a client start
                // failure leaves it false.
                valid = true

            } catch (e: Exception) {
                Log.d(TAG, "Unable to attach to PA Server = " + BBOptions.blueboxURL)
                if (clientThread != null) {
                    clientThread!!.stop()
                    clientThread = null
                }
            }

        }
        return valid
    }

    /**
     * The following methods should only be called when exiting the video player, this methods will remove/close
     * all client and server threads
     */

    fun cleanUp() {
        if (serverThread != null) {
            serverThread!!.setExitServer()
            serverThread = null
        }
        if (clientThread != null) {
            // The client thread is only released here, not stopped, so a later connect can start a
            // new handshake.
            clientThread = null
        }
    }

    /**
     * The following methods will trigger the handshake method with the Blue Box PA System so it can send
     * PA PAUSE or PA RESUME commands
     */
    fun connect() {
        callClientServer()
    }

    /**
     * This class is used to receive in inbound connection
     *
     *
     * The server listens to the clients that are trying to connect to a particular port.
     * Client and the server create a TCP connection, sockets are created on both
     * sides that is client and server. After the connection, server starts listening the
     * other end.
     */
    inner class ServerThread : Thread() {
        private val serverPort = 43333
        private var serverSocket: ServerSocket? = null
        private var success = true

        /**
         * A bind failure is only logged; success stays true, so run then loops on a null socket
         * until accept fails.
         */
        init {
            try {
                serverSocket = ServerSocket()
                serverSocket!!.setReuseAddress(true)
                // Address reuse lets a new server bind 43333 while an earlier socket on that port
                // is still closing.
                serverSocket!!.bind(InetSocketAddress(serverPort))

            } catch (e: Exception) {
                Log.d(TAG, "ServerThread: " + e.message)
            }

        }

        private val valid: Boolean
            get() {
                Log.d(TAG, "getValid: " + success)
                return success
            }


        /**
         * Loop for receiving connections from the client until the server is stopped
         */
        override fun run() {
            // The loop ends when accept throws, which includes setExitServer closing the socket
            // from another thread.
            while (valid) {
                try {
                    // The accepted socket is stored in the shared field, and the reader thread
                    // takes its own copy, so a quick second accept can't replace it first.
                    val accepted = serverSocket?.accept()
                    sSocket = accepted
                    // Each connection is read on its own thread so the accept loop can take the
                    // next one at once.
                    Thread(Runnable {
                        try {
                            if (accepted != null) {
                                readFromSocket(accepted)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                } catch (e: Exception) {
                    success = false
                }

            }
            try {
                serverSocket!!.close()
            } catch (e: IOException) {
                Log.d(TAG, "ServerThread unable to close: " + e.message)
            }

        }

        /**
         * Closing the socket makes a blocked accept throw, which ends the run loop.
         */
        fun setExitServer() {
            try {
                success = false

                serverSocket!!.close()
            } catch (e: Exception) {
                Log.d(TAG, "setExitServer: " + e.message)
            }


        }
    }

    /**
     * This class is used to initiate a outbound connection
     *
     *
     * Client request for a connection to the server which is listening on a
     * particular port. Once the connection is made socket is created on the client
     * side. After the connection, socket is created on the client side. Client writes
     * to its socket and thus the message is sent to the connected server.
     */
    class ClientThread
    (private var serverAddress: String?,
     private val serverCPort: Int) : Thread() {
        internal var table: Dictionary<*, *>? = null
        private var messageReceived: String? = ""


        /**
         * The following methods is used to send a REGISTER command to the BlueBox Pa System for
         * initiating the handshake
         */
        override fun run() {
            val clientSocket = Socket()
            try {
                // The address is parsed as a URL and only its host is kept, resolved to a numeric
                // address.
                serverAddress = InetAddress.getByName(URL(serverAddress).host).hostAddress
                clientSocket.connect(InetSocketAddress(serverAddress, serverCPort))
                val enc = BBEncryptClass()
                val tempDis = clientSocket.getInputStream()
                val tempDout = clientSocket.getOutputStream()
                var clientCMsg = "REGISTER:PORT=43333;"
                clientCMsg = enc.encryptEncodedString(clientCMsg)!!
                // The length used is the character count of the string, which equals the byte
                // count only for single-byte text.
                tempDout.write(clientCMsg.toByteArray(), 0, clientCMsg.length)
                tempDout.flush()
                val buf = ByteArray(1024)
                // Only one read is made, so the reply is whatever arrived first, up to 1024 bytes.
                tempDis.read(buf)
                messageReceived = enc.decryptEncodedString(String(buf))
                Log.d(TAG, "response $messageReceived")

                tempDout.close()
                tempDis.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                clientSocket.close()
            }

        }
    }
}
