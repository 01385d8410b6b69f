/*
 * Wraps a connected Bluetooth socket as a message channel. send turns a JSONObject into one UTF-8
 * line and writes it. readLine blocks on a buffered reader over the same socket to return the next
 * line. A failed write closes the socket, so the reader then sees end of stream or an exception.
 */
package com.mivenix

import android.bluetooth.BluetoothSocket
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import org.json.JSONObject

/**
 * A bidirectional line-JSON channel over a Bluetooth socket: one newline-terminated JSON
 * message per line. Writes are serialised on the output stream.
 */
class LineConn(private val socket: BluetoothSocket) {
    private val out = socket.outputStream
    private val reader = BufferedReader(InputStreamReader(socket.inputStream))

    /** Write one message. Returns false (and closes) on a broken link. */
    fun send(j: JSONObject): Boolean = try {
        // The trailing newline frames the message. Compact JSONObject output contains no raw
        // newlines, so one message stays on one line.
        val bytes = (j.toString() + "\n").toByteArray(Charsets.UTF_8)
        // Holding the lock across write and flush keeps two senders from interleaving bytes of
        // different messages.
        synchronized(out) { out.write(bytes); out.flush() }
        true
    } catch (e: IOException) { close(); false }

    /** Blocking read of the next line; null at end of stream. Call off the main thread. */
    @Throws(IOException::class)
    fun readLine(): String? = reader.readLine()

    /**
     * Close errors are swallowed so close can run more than once, including from a failed send.
     */
    fun close() { try { socket.close() } catch (e: IOException) { } }
}
