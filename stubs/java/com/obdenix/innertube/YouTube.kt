// Stand-in for the maker's InnerTube client (YouTube's internal API), which can't be had: only the
// members the app calls. visitorData() asks the InnerTube endpoint at the base URL in the system
// property youtube.api.url for a new visitor id.
package com.obdenix.innertube

import com.obdenix.innertube.models.YouTubeLocale
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object YouTube {
    var locale = YouTubeLocale(gl = "US", hl = "en")
    var visitorData: String? = null
    var cookie: String? = null

    private val baseUrl get() = System.getProperty("youtube.api.url", "https://www.youtube.com")

    suspend fun visitorData(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL("$baseUrl/youtubei/v1/visitor_id").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write("""{"context":{"client":{"clientName":"WEB","gl":"${locale.gl}","hl":"${locale.hl}"}}}""".toByteArray())
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            Json.parseToJsonElement(body).jsonObject["responseContext"]!!.jsonObject["visitorData"]!!.jsonPrimitive.content
        }
    }
}
