package by.calritra.spotishkafly.providers

import android.content.Context
import android.util.Base64
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import org.json.JSONObject

/** TIDAL: track search ranked lossless first, then the playback manifest's URL. */
object TidalAudioProvider : AudioProvider {

    override val item = AudioProviderOrderItem.TIDAL
    override val isLossless = true
    override val baseUrl: String get() = System.getProperty("tidal.api.url", "https://api.tidal.com/v1")

    class Track(val id: String, val audioQuality: String) {
        /** 2 for hi-res lossless, 1 for lossless, 0 for lossy. */
        fun losslessRank(): Int = when (audioQuality) {
            "HI_RES_LOSSLESS" -> 2
            "LOSSLESS" -> 1
            else -> 0
        }
    }

    class ScoredTrack(val track: Track, val score: Int)

    fun rank(candidates: List<ScoredTrack>): List<ScoredTrack> =
        candidates.sortedWith(TidalLosslessThenComparator<ScoredTrack>(TidalLosslessComparator<ScoredTrack>()))

    /** The best-ranked candidate, if it is lossless. */
    override suspend fun findTrackId(context: Context, query: String): String? {
        val items = ProviderHttp.json("$baseUrl/search/tracks?query=${ProviderHttp.encode(query)}&limit=10&countryCode=US")
            ?.optJSONArray("items") ?: return null
        return rank((0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { track ->
            val artist = track.optJSONObject("artist")?.optString("name").orEmpty()
            ProviderHttp.matchScore(query, "$artist ${track.optString("title")}")
                ?.let { ScoredTrack(Track(track.getString("id"), track.optString("audioQuality")), it) }
        }).firstOrNull()?.track?.takeIf { it.losslessRank() > 0 }?.id
    }

    /** The manifest comes base64-encoded, a JSON object whose urls hold the stream. */
    override suspend fun streamUrl(context: Context, trackId: String): String? {
        val info = ProviderHttp.json(
            "$baseUrl/tracks/${ProviderHttp.encode(trackId)}/playbackinfopostpaywall" +
                "?audioquality=HI_RES_LOSSLESS&playbackmode=STREAM&assetpresentation=FULL"
        ) ?: return null
        val manifest = runCatching { JSONObject(String(Base64.decode(info.optString("manifest"), Base64.DEFAULT))) }.getOrNull()
        return manifest?.optJSONArray("urls")?.optString(0)?.ifBlank { null }
    }
}
