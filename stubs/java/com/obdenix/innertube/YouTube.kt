// Stand-in for the maker's InnerTube client (YouTube's internal API), which can't be had: only the
// members the app calls. visitorData() asks the InnerTube endpoint at the base URL in the system
// property youtube.api.url for a new visitor id; search() finds videos for a query and player() the
// audio stream of a video there, of the quality asked for.
package com.obdenix.innertube

import com.obdenix.innertube.models.YouTubeLocale
import com.obdenix.music.constants.AudioQuality
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object YouTube {
    var locale = YouTubeLocale(gl = "US", hl = "en")
    var visitorData: String? = null
    var cookie: String? = null

    private val baseUrl get() = System.getProperty("youtube.api.url", "https://www.youtube.com")

    suspend fun visitorData(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            post("visitor_id")["responseContext"]!!.jsonObject["visitorData"]!!.jsonPrimitive.content
        }
    }

    /** The ids of the songs (or, with [videos], of any videos) found for [query], best match first. */
    suspend fun search(query: String, videos: Boolean = false): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            post("search", "query" to query, "params" to if (videos) "videos" else "songs")["contents"]!!.jsonArray.map { it.jsonObject["videoId"]!!.jsonPrimitive.content }
        }
    }

    /** A video found by [searchVideos]. */
    class SearchResult(val videoId: String, val title: String, val author: String, val thumbnailUrl: String)

    /** The videos found for [query] with their title, channel and thumbnail, best match first. */
    suspend fun searchVideos(query: String): Result<List<SearchResult>> = withContext(Dispatchers.IO) {
        runCatching {
            post("search", "query" to query)["contents"]!!.jsonArray.map { it.jsonObject }.map { video ->
                fun text(key: String) = video[key]?.jsonPrimitive?.content.orEmpty()
                SearchResult(text("videoId"), text("title"), text("author"), text("thumbnail"))
            }
        }
    }

    /**
     * The URL of the video's audio stream of [quality] (LOW the lowest bitrate, HIGH the highest, AUTO
     * the one between), or null when it has none.
     */
    suspend fun player(videoId: String, quality: AudioQuality = AudioQuality.HIGH): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            post("player", "videoId" to videoId)["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray
                ?.map { it.jsonObject }
                ?.filter { it["mimeType"]?.jsonPrimitive?.content.orEmpty().startsWith("audio/") }
                ?.sortedBy { it["bitrate"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0 }
                ?.let { formats ->
                    when (quality) {
                        AudioQuality.LOW -> formats.firstOrNull()
                        AudioQuality.AUTO -> formats.getOrNull(formats.size / 2)
                        AudioQuality.HIGH -> formats.lastOrNull()
                    }
                }
                ?.get("url")?.jsonPrimitive?.content
        }
    }

    private fun post(endpoint: String, vararg fields: Pair<String, String>): JsonObject {
        val connection = URL("$baseUrl/youtubei/v1/$endpoint").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val body = buildJsonObject {
            put("context", Json.parseToJsonElement("""{"client":{"clientName":"WEB","gl":"${locale.gl}","hl":"${locale.hl}"}}"""))
            fields.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
        }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
    }
}
