/*
 * Fetches the canvas video URL for one track with a POST to the canvas service. getCanvasUrl
 * writes a small protobuf request by hand and reads the answer with fields, a minimal parser that
 * returns only the length-delimited fields of one message level. The answer is parsed twice: first
 * the outer message, then each canvas entry in it. Every failure is logged and turns into null.
 */
package com.obdenix.spotify

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client for track canvases (short looping videos). The canvas service's base URL is the system
 * property spotify.canvas.url; it speaks protobuf (EntityCanvazRequest / EntityCanvazResponse).
 */
object SpotifyCanvas {

    private const val TAG = "SpotifyCanvas"

    private var logger: (tag: String, message: String) -> Unit = { _, _ -> }

    private val baseUrl: String
        get() = System.getProperty("spotify.canvas.url", "https://spclient.wg.spotify.com")

    fun setLogger(logger: (tag: String, message: String) -> Unit) {
        this.logger = logger
    }

    /** The canvas video URL of the track, or null when it has none or the request fails. */
    suspend fun getCanvasUrl(trackId: String, accessToken: String): String? = withContext(Dispatchers.IO) {
        // "spotify:track:" is 14 bytes, so a 22-character id makes a 36-byte uri.
        val uri = "spotify:track:$trackId".toByteArray()
        // entities (1) { entity_uri (1) }
        val entity = byteArrayOf(0x0A, uri.size.toByte()) + uri
        // 0x0A is the protobuf key for field 1 with length-delimited type ((1 shl 3) or 2). Each
        // length is written as a single byte, which is a valid varint only below 128. For the
        // 36-byte uri, the entity is 38 bytes and the request is 40.
        val request = byteArrayOf(0x0A, entity.size.toByte()) + entity
        // Thrown exceptions, such as connection errors or a malformed answer, are logged in
        // onFailure and give null.
        runCatching {
            val connection = URL("$baseUrl/canvaz-cache/v0/canvases").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-protobuf")
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.outputStream.use { it.write(request) }
                // A status other than 200 gives null without throwing, so it is logged only here.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    logger(TAG, "canvas request for $trackId failed: ${connection.responseCode}")
                    return@runCatching null
                }
                val body = connection.inputStream.use { it.readBytes() }
                // canvases (1) { url (2) }
                fields(body).filter { it.first == 1 }
                    .firstNotNullOfOrNull { (_, canvas) -> fields(canvas).firstOrNull { it.first == 2 }?.second?.decodeToString() }
            } finally {
                connection.disconnect()
            }
        }.onFailure { logger(TAG, "canvas request for $trackId failed: ${it.message}") }.getOrNull()
    }

    /** The length-delimited fields of a protobuf message as (number, bytes); other wire types are skipped. */
    private fun fields(message: ByteArray): List<Pair<Int, ByteArray>> {
        // Collects pairs of (field number, field bytes) in the order they appear in the message.
        val result = mutableListOf<Pair<Int, ByteArray>>()
        var i = 0
        // Reads a varint starting at i and moves i past it: 7 bits per byte, low bits first, until
        // a byte's top bit is clear. For example, bytes 0xAC 0x02 give 0x2C or (0x02 shl 7) = 300.
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                val b = message[i++].toInt()
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
        }
        while (i < message.size) {
            // The low 3 bits of the key are the wire type and the rest is the field number.
            val key = varint()
            when ((key and 7).toInt()) {
                // Varint values are read only so they are skipped.
                0 -> varint()
                // Fixed 64-bit values take 8 bytes; fixed 32-bit values take 4 bytes.
                1 -> i += 8
                // The field's bytes are copied out, and i jumps past them to the next key.
                2 -> { val length = varint().toInt(); result += (key shr 3).toInt() to message.copyOfRange(i, i + length); i += length }
                5 -> i += 4
                else -> return result
            }
        }
        // Fields nested inside a returned field are not expanded; the caller runs fields again on
        // them.
        return result
    }

}
