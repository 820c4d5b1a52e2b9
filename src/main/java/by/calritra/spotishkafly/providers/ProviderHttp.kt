package by.calritra.spotishkafly.providers

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The little HTTP and matching the providers share: JSON requests, the status check and the score of
 * a candidate against the song's query.
 */
internal object ProviderHttp {

    /** The JSON body of a 2xx answer (a POST when [body] is given), else null. */
    suspend fun json(url: String, headers: Map<String, String> = emptyMap(), body: String? = null): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = open(url)
                try {
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    if (connection.responseCode !in 200..299) return@runCatching null
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }

    /** The answer's status code, or null when the service can't be reached. */
    suspend fun statusCode(url: String): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = open(url)
            try { connection.responseCode } finally { connection.disconnect() }
        }.getOrNull()
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 10_000
    }

    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    /**
     * Ten points for each word of the query that the candidate holds, one off for each word it holds
     * beyond them; null when it holds no more than half the query's words.
     */
    fun matchScore(query: String, candidate: String): Int? {
        val wanted = words(query)
        val found = words(candidate)
        val matched = wanted.count { it in found }
        if (matched * 2 <= wanted.size) return null
        return matched * 10 - (found.size - matched)
    }
}
