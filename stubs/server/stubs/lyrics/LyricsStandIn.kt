// Stand-in for the lyrics service (LRCLIB's /api/get) and the translation service (the translate_a
// endpoint the lyrics sheet calls), for runs and tests on this machine. It is neither service: it
// serves the lyrics in stubs/server/lyrics.json and translates line by line with that file's glossary
// (a line the glossary lacks comes back as it is).
package stubs.lyrics

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.StandInServer
import stubs.respond

/** start() binds a free port and returns the base URL of both services. */
class LyricsStandIn(dataPath: String = "stubs/server/lyrics.json") : StandInServer() {

    private val data = Json.parseToJsonElement(File(dataPath).readText()).jsonObject

    override fun handlers() = listOf("/" to ::handle)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, body) = when (exchange.requestURI.path) {
            "/api/get" -> lyrics(query)
            "/translate_a/single" -> translate(query)
            else -> 404 to error(404, "NotFound", "Service not found")
        }
        exchange.respond(status, "application/json", body.toString().toByteArray())
    }

    /** Same title and artist (any case) and, when asked, a duration within 2 seconds. */
    private fun lyrics(query: Map<String, String>): Pair<Int, JsonElement> {
        val name = query["track_name"] ?: return 400 to error(400, "BadRequest", "track_name is required")
        val artist = query["artist_name"] ?: return 400 to error(400, "BadRequest", "artist_name is required")
        val duration = query["duration"]?.toDoubleOrNull()
        val entry = data.getValue("lyrics").jsonArray.map { it.jsonObject }.firstOrNull {
            it.text("track").equals(name, true) && it.text("artist").equals(artist, true) &&
                (duration == null || abs(it.getValue("duration_s").jsonPrimitive.int - duration) <= 2)
        } ?: return 404 to error(404, "TrackNotFound", "Failed to find specified track")
        val synced = entry["synced"]?.jsonPrimitive?.content
        return 200 to buildJsonObject {
            put("id", entry.getValue("id"))
            put("trackName", entry.text("track"))
            put("artistName", entry.text("artist"))
            put("albumName", entry.text("album"))
            put("duration", entry.getValue("duration_s"))
            put("plainLyrics", entry["plain"] ?: JsonPrimitive(synced?.lines()?.joinToString("\n") { it.substringAfter("] ") }))
            put("syncedLyrics", entry["synced"] ?: JsonNull)
        }
    }

    /** Answers in translate_a's shape: one [translated, original] segment per line of q. */
    private fun translate(query: Map<String, String>): Pair<Int, JsonElement> {
        val glossary = data.getValue("translations").jsonObject[query["tl"].orEmpty()]?.jsonObject
            ?: return 400 to error(400, "BadRequest", "Unsupported target language")
        val lines = query["q"].orEmpty().split('\n')
        val segments = lines.mapIndexed { i, line ->
            val end = if (i < lines.lastIndex) "\n" else ""
            JsonArray(listOf(JsonPrimitive((glossary[line]?.jsonPrimitive?.content ?: line) + end), JsonPrimitive(line + end)))
        }
        return 200 to JsonArray(listOf(JsonArray(segments), JsonNull, JsonPrimitive("en")))
    }

    private fun error(code: Int, name: String, message: String) = buildJsonObject { put("code", code); put("name", name); put("message", message) }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
}
