// Stand-in for the audio providers' services (Qobuz, TIDAL, SoundCloud, Deezer's web gateway and media
// service, SpotiFLAC), for runs and tests on this machine. It is none of them: over a small catalog of
// its own, in the shapes the app's providers read, it serves each service's search and stream requests,
// a status answer at each service's base URL (a service can be set down or cooling), and audio made in
// code: a small FLAC (verbatim subframes) for the lossless services, the YouTube stand-in's WAV tone
// for SoundCloud.
package stubs.providers

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.youtube.StandInAudio
import stubs.StandInServer
import stubs.respond

/**
 * start() returns the base URL; each service is at base + "/" + its name (see [settings]).
 * [statusCodes] holds what a service's base URL answers (200 unless set, e.g. 503 down, 429 cooling).
 */
class ProvidersStandIn(port: Int = 0) : StandInServer(port) {

    /** [quality]: Qobuz's format id, TIDAL's audioQuality, Deezer's "FLAC" or "MP3". */
    private class Track(val id: String, val service: String, val artist: String, val title: String, val quality: String = "")

    private val catalog = listOf(
        Track("101", "qobuz", "Sing Along Stars", "Midnight Harbor (Karaoke Version)", "6"),
        Track("102", "qobuz", "The Lanterns", "Midnight Harbor", "7"),
        Track("103", "qobuz", "The Lanterns", "Paper Moons", "5"),
        Track("201", "tidal", "The Lanterns", "Midnight Harbor", "HIGH"),
        Track("202", "tidal", "The Lanterns", "Midnight Harbor (Instrumental)", "LOSSLESS"),
        Track("203", "tidal", "The Lanterns", "Midnight Harbor", "LOSSLESS"),
        Track("301", "soundcloud", "bedroom_covers", "midnight harbor cover"),
        Track("302", "soundcloud", "lantern_fan", "The Lanterns Midnight Harbor (sped up)"),
        Track("303", "soundcloud", "thelanterns", "The Lanterns - Midnight Harbor"),
        Track("401", "deezer", "The Lanterns", "Midnight Harbor", "MP3"),
        Track("402", "deezer", "The Lanterns", "Midnight Harbor", "FLAC"),
        Track("501", "spotiflac", "The Lanterns", "Midnight Harbor (Radio Edit)"),
        Track("502", "spotiflac", "The Lanterns", "Midnight Harbor"),
    )

    val statusCodes = ConcurrentHashMap<String, Int>()

    override fun handlers() = listOf("/" to ::handle)

    /** The system properties that point the app's providers at this stand-in. */
    fun settings(): Map<String, String> = mapOf(
        "qobuz.api.url" to "$baseUrl/qobuz", "tidal.api.url" to "$baseUrl/tidal", "soundcloud.api.url" to "$baseUrl/soundcloud",
        "deezer.api.url" to "$baseUrl/deezer", "deezer.media.url" to "$baseUrl/deezer-media", "spotiflac.api.url" to "$baseUrl/spotiflac",
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
        if (path.first() == "audio") {
            // Every .flac path gets the same generated two-second tone from flac(), whatever
            // service or track id it names, whereas the real services serve each track's own
            // recording.
            val audio = if (path.last().endsWith(".wav")) StandInAudio.tone(path.last()) else flac()
            // Only the start of a Range header is read. An end such as bytes=100-199 is ignored,
            // and the answer runs from byte 100 to the last byte, whereas an HTTP server that
            // supports ranges sends just the bytes asked for. No Range, or a start of 0, gives the
            // whole file with status 200.
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            exchange.responseHeaders.add("Content-Type", if (path.last().endsWith(".wav")) "audio/wav" else "audio/flac")
            if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${audio.size - 1}/${audio.size}")
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (audio.size - from).toLong())
            exchange.responseBody.use { it.write(audio, from, audio.size - from) }
            return
        }
        val status = statusCodes[path.first()] ?: 200
        val answer = if (status != 200) null else when (path.size) {
            1 -> buildJsonObject { put("status", "up") }
            else -> runCatching { route(path.first(), path.drop(1), query, body, exchange.requestHeaders.getFirst("Cookie").orEmpty(), exchange.requestHeaders.getFirst("X-Session-Id")) }.getOrNull()
        }
        val bytes = (answer ?: buildJsonObject { put("error", "unavailable") }).toString().toByteArray()
        exchange.respond(if (answer == null && status == 200) 404 else status, "application/json", bytes)
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    /** The service's tracks sharing a word with the query, in catalog order. */
    private fun search(service: String, text: String?) =
        catalog.filter { it.service == service && (words("${it.artist} ${it.title}") intersect words(text.orEmpty())).isNotEmpty() }

    private fun track(service: String, id: String?) = catalog.firstOrNull { it.service == service && it.id == id }

    private fun route(service: String, path: List<String>, query: Map<String, String>, body: JsonObject, cookie: String, session: String?): JsonElement? {
        val at = path.joinToString("/")
        return when (service) {
            "qobuz" -> when (at) {
                "track/search" -> buildJsonObject {
                    put("tracks", buildJsonObject {
                        put("items", buildJsonArray {
                            search(service, query["query"]).forEach { t ->
                                add(buildJsonObject { put("id", t.id.toLong()); put("title", t.title); put("performer", buildJsonObject { put("name", t.artist) }) })
                            }
                        })
                    })
                }
                // The best format the track has, up to the one asked for (ids rise with quality, 27 last).
                "track/getFileUrl" -> track(service, query["track_id"])?.let { t ->
                    val format = minOf(t.quality.toInt(), query["format_id"]?.toIntOrNull() ?: 27)
                    buildJsonObject { put("format_id", format); put("url", "$baseUrl/audio/qobuz-${t.id}.flac") }
                }
                else -> null
            }
            "tidal" -> when {
                at == "search/tracks" -> buildJsonObject {
                    put("items", buildJsonArray {
                        search(service, query["query"]).forEach { t ->
                            add(buildJsonObject { put("id", t.id.toLong()); put("title", t.title); put("audioQuality", t.quality); put("artist", buildJsonObject { put("name", t.artist) }) })
                        }
                    })
                }
                path.size == 3 && path[0] == "tracks" && path[2] == "playbackinfopostpaywall" -> track(service, path[1])?.let { t ->
                    val manifest = buildJsonObject { put("mimeType", "audio/flac"); put("urls", buildJsonArray { add("$baseUrl/audio/tidal-${t.id}.flac") }) }
                    buildJsonObject { put("trackId", t.id.toLong()); put("manifestMimeType", "application/vnd.tidal.bts"); put("manifest", Base64.getEncoder().encodeToString(manifest.toString().toByteArray())) }
                }
                else -> null
            }
            "soundcloud" -> when {
                at == "search/tracks" -> buildJsonObject { put("collection", buildJsonArray { search(service, query["q"]).forEach { add(soundCloudTrack(it)) } }) }
                path.size == 2 && path[0] == "tracks" -> track(service, path[1])?.let { soundCloudTrack(it) }
                path.size == 2 && path[0] == "stream" -> track(service, path[1])?.let { t -> buildJsonObject { put("url", "$baseUrl/audio/soundcloud-${t.id}.wav") } }
                else -> null
            }
            "deezer" -> deezer(query, body, cookie)
            "deezer-media" -> body["track_tokens"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content?.removePrefix("token-")
                ?.takeIf { body["license_token"]?.jsonPrimitive?.content == LICENSE_TOKEN }
                ?.let { id -> track("deezer", id) }?.takeIf { it.quality == "FLAC" }?.let { t ->
                    val source = buildJsonObject { put("url", "$baseUrl/audio/deezer-${t.id}.flac"); put("provider", "ak") }
                    buildJsonObject { put("data", buildJsonArray { add(buildJsonObject { put("media", buildJsonArray { add(buildJsonObject { put("format", "FLAC"); put("sources", buildJsonArray { add(source) }) }) }) }) }) }
                }
            "spotiflac" -> if (session.isNullOrBlank()) null else when {
                at == "search" -> buildJsonObject {
                    put("tracks", buildJsonArray {
                        search(service, query["q"]).forEach { t -> add(buildJsonObject { put("id", t.id); put("title", t.title); put("artist", t.artist); put("format", "FLAC") }) }
                    })
                }
                path.size == 2 && path[0] == "stream" -> track(service, path[1])?.let { t -> buildJsonObject { put("url", "$baseUrl/audio/spotiflac-${t.id}.flac") } }
                else -> null
            }
            else -> null
        }
    }

    private fun soundCloudTrack(t: Track) = buildJsonObject {
        put("id", t.id.toLong()); put("title", t.title); put("user", buildJsonObject { put("username", t.artist) })
        put("media", buildJsonObject {
            put("transcodings", buildJsonArray {
                add(buildJsonObject { put("url", "$baseUrl/soundcloud/stream/${t.id}"); put("format", buildJsonObject { put("protocol", "progressive"); put("mime_type", "audio/wav") }) })
            })
        })
    }

    /** The web gateway: a user only with the known arl; the search and song data need the user's API token. */
    private fun deezer(query: Map<String, String>, body: JsonObject, cookie: String): JsonElement {
        val signedIn = cookie.split(';').map { it.trim() }.contains("arl=$KNOWN_ARL")
        val tokenOk = signedIn && query["api_token"] == API_TOKEN
        val results: JsonElement = when (query["method"]) {
            "deezer.getUserData" -> buildJsonObject {
                put("checkForm", if (signedIn) API_TOKEN else "")
                put("USER", buildJsonObject {
                    put("USER_ID", if (signedIn) 7001 else 0)
                    put("OPTIONS", buildJsonObject { put("license_token", if (signedIn) LICENSE_TOKEN else "") })
                })
            }
            "search.music" -> buildJsonObject {
                put("data", buildJsonArray {
                    if (tokenOk) search("deezer", body["query"]?.jsonPrimitive?.content).forEach { add(deezerSong(it)) }
                })
            }
            "song.getData" -> track("deezer", body["sng_id"]?.jsonPrimitive?.content)?.takeIf { tokenOk }?.let { deezerSong(it) }
                ?: buildJsonObject { put("error", "DATA_ERROR") }
            else -> buildJsonObject { put("error", "UNKNOWN_METHOD") }
        }
        return buildJsonObject { put("results", results) }
    }

    private fun deezerSong(t: Track) = buildJsonObject {
        put("SNG_ID", t.id); put("SNG_TITLE", t.title); put("ART_NAME", t.artist); put("TRACK_TOKEN", "token-${t.id}")
        put("FILESIZE_FLAC", if (t.quality == "FLAC") "${flac().size}" else "0")
    }

    companion object {
        const val KNOWN_ARL = "standin-arl"
        private const val API_TOKEN = "standin-check-form"
        private const val LICENSE_TOKEN = "standin-license"
        private const val RATE = 44_100

        private fun tone(seconds: Double) = ShortArray((seconds * RATE).toInt()) { (sin(2 * PI * 440 * it / RATE) * 8000).toInt().toShort() }

        /**
         * Two seconds of 16-bit mono FLAC at 44.1 kHz: STREAMINFO, then fixed 4096-sample frames of one
         * verbatim subframe each, with the header's CRC-8 and the frame's CRC-16.
         */
        fun flac(): ByteArray {
            val samples = tone(2.0)
            val blockSize = 4096
            val out = ByteArrayOutputStream()
            fun be(value: Long, bytes: Int) = (bytes - 1 downTo 0).forEach { out.write((value shr (8 * it)).toInt() and 0xFF) }
            out.write("fLaC".toByteArray())
            be(0x80000022, 4) // last metadata block, STREAMINFO, 34 bytes
            be(blockSize.toLong(), 2); be(blockSize.toLong(), 2); be(0, 3); be(0, 3)
            be((RATE.toLong() shl 44) or (0L shl 41) or (15L shl 36) or samples.size.toLong(), 8) // rate, 1 channel, 16 bits, samples
            be(0, 8); be(0, 8) // no MD5
            samples.toList().chunked(blockSize).forEachIndexed { number, block ->
                val frame = ByteArrayOutputStream()
                // sync + fixed block size; block size in 16 bits after the header, 44.1 kHz; mono, 16 bits; frame number
                frame.write(byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x79, 0x08, number.toByte(), ((block.size - 1) shr 8).toByte(), (block.size - 1).toByte()))
                frame.write(crc(frame.toByteArray(), 0x07, 8))
                frame.write(0x02) // verbatim subframe
                block.forEach { frame.write(it.toInt() shr 8); frame.write(it.toInt() and 0xFF) }
                val crc16 = crc(frame.toByteArray(), 0x8005, 16)
                out.write(frame.toByteArray()); be(crc16.toLong(), 2)
            }
            return out.toByteArray()
        }

        /** FLAC's CRC-8 / CRC-16: MSB first, initial value 0. */
        private fun crc(data: ByteArray, polynomial: Int, width: Int): Int {
            val top = 1 shl (width - 1)
            val mask = (1 shl width) - 1
            var crc = 0
            for (byte in data) {
                crc = crc xor ((byte.toInt() and 0xFF) shl (width - 8))
                repeat(8) { crc = if (crc and top != 0) ((crc shl 1) xor polynomial) and mask else (crc shl 1) and mask }
            }
            return crc
        }
    }
}

fun main(args: Array<String>) {
    val standIn = ProvidersStandIn(args.getOrElse(0) { "0" }.toInt())
    standIn.start()
    println("Providers stand-in: " + standIn.settings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
}
