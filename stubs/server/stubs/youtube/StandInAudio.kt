// Stand-in for the audio streams YouTube serves (its /videoplayback URLs), for runs and tests on
// this machine: every video's stream is a short WAV tone made here, its pitch taken from the video
// id, at one of three sample rates (YouTube's audio qualities), served whole or from a byte range.
package stubs.youtube

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.PI
import kotlin.math.sin

object StandInAudio {
    const val SAMPLE_RATE = 8000
    const val SECONDS = 30

    /** The rates a video's stream is offered at, lowest quality first; the highest is SAMPLE_RATE. */
    val SAMPLE_RATES = listOf(4000, 6000, SAMPLE_RATE)

    /** 16-bit mono PCM in a RIFF/WAVE file. */
    fun tone(videoId: String, sampleRate: Int = SAMPLE_RATE): ByteArray {
        val frequency = 220 + (videoId.hashCode() and 0xFF) * 2
        val samples = sampleRate * SECONDS
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            fun int(value: Int) = writeInt(Integer.reverseBytes(value))
            fun short(value: Int) = writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())
            writeBytes("RIFF"); int(36 + samples * 2); writeBytes("WAVE")
            writeBytes("fmt "); int(16); short(1); short(1); int(sampleRate); int(sampleRate * 2); short(2); short(16)
            writeBytes("data"); int(samples * 2)
            for (i in 0 until samples) short((sin(2 * PI * frequency * i / sampleRate) * 8000).toInt())
        }
        return bytes.toByteArray()
    }

    /** Answers GET /videoplayback?id=...[&rate=...]; a "Range: bytes=N-" header gets the rest from N (206). */
    fun serve(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val audio = tone(params["id"].orEmpty(), params["rate"]?.toIntOrNull() ?: SAMPLE_RATE)
        val start = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (start > 0) exchange.responseHeaders.add("Content-Range", "bytes $start-${audio.size - 1}/${audio.size}")
        exchange.sendResponseHeaders(if (start > 0) 206 else 200, (audio.size - start).toLong())
        exchange.responseBody.use { it.write(audio, start, audio.size - start) }
    }
}
