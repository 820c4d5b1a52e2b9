package by.calritra.spotishkafly.providers

import android.content.Context
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem

/** Qobuz: track search, then the file URL of the best format the track has. */
object QobuzAudioProvider : AudioProvider {

    override val item = AudioProviderOrderItem.QOBUZ
    override val isLossless = true
    override val baseUrl: String get() = System.getProperty("qobuz.api.url", "https://www.qobuz.com/api.json/0.2")

    class ScoredTrack(val id: String, val score: Int)

    override suspend fun findTrackId(context: Context, query: String): String? {
        val items = ProviderHttp.json("$baseUrl/track/search?query=${ProviderHttp.encode(query)}&limit=10")
            ?.optJSONObject("tracks")?.optJSONArray("items") ?: return null
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { track ->
            val artist = track.optJSONObject("performer")?.optString("name").orEmpty()
            ProviderHttp.matchScore(query, "$artist ${track.optString("title")}")?.let { ScoredTrack(track.getString("id"), it) }
        }.sortedWith(QobuzCandidateTrackComparator<ScoredTrack>()).firstOrNull()?.id
    }

    /** Asks for the highest format; Qobuz answers with the best the track has, and a lossy one is refused. */
    override suspend fun streamUrl(context: Context, trackId: String): String? {
        val file = ProviderHttp.json(
            "$baseUrl/track/getFileUrl?track_id=${ProviderHttp.encode(trackId)}&format_id=${QobuzAudioQuality.FLAC_24_192.formatId}"
        ) ?: return null
        if (QobuzAudioQuality.fromFormatId(file.optInt("format_id"))?.isLossless != true) return null
        return file.optString("url").ifBlank { null }
    }
}
