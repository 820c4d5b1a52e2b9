package by.calritra.spotishkafly.providers

import android.content.Context
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem

/** SoundCloud: searches a few forms of the query, longest first, then the track's progressive stream. */
object SoundCloudAudioProvider : AudioProvider {

    override val item = AudioProviderOrderItem.SOUNDCLOUD
    override val isLossless = false
    override val baseUrl: String get() = System.getProperty("soundcloud.api.url", "https://api-v2.soundcloud.com")

    class ScoredTrack(val id: String, val score: Int)

    /** The query as given, without its bracketed parts, and before a " - ". */
    private fun searchTerms(query: String): List<String> =
        listOf(query, query.replace(Regex("\\(.*?\\)|\\[.*?\\]"), " "), query.substringBefore(" - "))
            .map { it.split(' ').filter(String::isNotBlank).joinToString(" ") }
            .filter { it.isNotEmpty() }.distinct()
            .sortedWith(SoundCloudSearchTermComparator<String>())

    override suspend fun findTrackId(context: Context, query: String): String? = searchTerms(query).firstNotNullOfOrNull { term ->
        val collection = ProviderHttp.json("$baseUrl/search/tracks?q=${ProviderHttp.encode(term)}&limit=10")
            ?.optJSONArray("collection") ?: return@firstNotNullOfOrNull null
        (0 until collection.length()).map { collection.getJSONObject(it) }.mapNotNull { track ->
            val user = track.optJSONObject("user")?.optString("username").orEmpty()
            ProviderHttp.matchScore(term, "$user ${track.optString("title")}")?.let { ScoredTrack(track.getString("id"), it) }
        }.sortedWith(SoundCloudCandidateTrackComparator<ScoredTrack>()).firstOrNull()?.id
    }

    override suspend fun streamUrl(context: Context, trackId: String): String? {
        val transcodings = ProviderHttp.json("$baseUrl/tracks/${ProviderHttp.encode(trackId)}")
            ?.optJSONObject("media")?.optJSONArray("transcodings") ?: return null
        val progressive = (0 until transcodings.length()).map { transcodings.getJSONObject(it) }
            .firstOrNull { it.optJSONObject("format")?.optString("protocol") == "progressive" } ?: return null
        return ProviderHttp.json(progressive.getString("url"))?.optString("url")?.ifBlank { null }
    }
}
