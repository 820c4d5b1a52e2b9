/*
 * Resolves tracks through the SpotiFLAC API using the session stored in SpotiflacSessionPref.
 * headers turns that session into three request headers, which both findTrackId and streamUrl
 * send. findTrackId keeps the best-scoring search hit, and streamUrl asks for that id's stream
 * url.
 */
package by.calritra.spotishkafly.providers

import android.content.Context
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import by.calritra.spotishkafly.data.preferences.SpotiflacSessionPref

/** SpotiFLAC, with the session its verification page gave: FLAC search and stream. */
object SpotiflacAudioProvider : AudioProvider {

    override val item = AudioProviderOrderItem.SPOTIFLAC
    override val isLossless = true
    override val baseUrl: String get() = System.getProperty("spotiflac.api.url", "https://spotiflac.com/api")

    override fun isSignedIn(context: Context): Boolean = SpotiflacSessionPref.get(context) != null

    /**
     * With no stored session, the map is empty, so requests go out without session headers rather
     * than failing here.
     */
    private fun headers(context: Context): Map<String, String> = SpotiflacSessionPref.get(context)?.let {
        mapOf("X-Session-Id" to it.sessionId, "X-Session-Secret" to it.sessionSecret, "X-Install-Id" to it.installId)
    }.orEmpty()

    override suspend fun findTrackId(context: Context, query: String): String? {
        val tracks = ProviderHttp.json("$baseUrl/search?q=${ProviderHttp.encode(query)}", headers(context))
            ?.optJSONArray("tracks") ?: return null
        // Only the raw query is searched, and hits with a null score are dropped. maxByOrNull
        // keeps the first of any tied top scores; an empty list gives null.
        return (0 until tracks.length()).map { tracks.getJSONObject(it) }.mapNotNull { track ->
            ProviderHttp.matchScore(query, "${track.optString("artist")} ${track.optString("title")}")?.let { track to it }
        }.maxByOrNull { it.second }?.first?.optString("id")
    }

    /**
     * A failed request or a blank url gives null.
     */
    override suspend fun streamUrl(context: Context, trackId: String): String? =
        ProviderHttp.json("$baseUrl/stream/${ProviderHttp.encode(trackId)}", headers(context))?.optString("url")?.ifBlank { null }
}
