package by.calritra.spotishkafly.providers

import android.content.Context
import by.calritra.spotishkafly.data.api.DeezerSession
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deezer, with the signed-in arl: the web gateway gives the session's tokens, the search and a track's
 * token, and the media service the FLAC stream's URL.
 */
object DeezerAudioProvider : AudioProvider {

    override val item = AudioProviderOrderItem.DEEZER
    override val isLossless = true
    override val baseUrl: String get() = System.getProperty("deezer.api.url", "https://www.deezer.com")
    private val mediaUrl: String get() = System.getProperty("deezer.media.url", "https://media.deezer.com")

    override fun isSignedIn(context: Context): Boolean = DeezerSession.arl(context).isNotBlank()

    /** The results of a gateway method, called with the arl cookie. */
    private suspend fun gateway(context: Context, method: String, apiToken: String, body: JSONObject): JSONObject? =
        ProviderHttp.json(
            "$baseUrl/ajax/gw-light.php?method=$method&input=3&api_version=1.0&api_token=${ProviderHttp.encode(apiToken)}",
            mapOf("Cookie" to "arl=${DeezerSession.arl(context)}"), body.toString()
        )?.optJSONObject("results")

    /** The API token and the license token of a signed-in user, or null. */
    private suspend fun userData(context: Context): Pair<String, String>? {
        val results = gateway(context, "deezer.getUserData", "", JSONObject()) ?: return null
        val user = results.optJSONObject("USER") ?: return null
        if (user.optLong("USER_ID") == 0L) return null
        return results.optString("checkForm") to user.optJSONObject("OPTIONS")?.optString("license_token").orEmpty()
    }

    /** The best match among the tracks that have a FLAC file, as "id". */
    override suspend fun findTrackId(context: Context, query: String): String? {
        val (apiToken, _) = userData(context) ?: return null
        val search = JSONObject().put("query", query).put("filter", "ALL").put("output", "TRACK").put("start", 0).put("nb", 10)
        val data = gateway(context, "search.music", apiToken, search)?.optJSONArray("data") ?: return null
        return (0 until data.length()).map { data.getJSONObject(it) }
            .filter { it.optString("FILESIZE_FLAC").toLongOrNull() ?: 0L > 0L }
            .mapNotNull { track ->
                ProviderHttp.matchScore(query, "${track.optString("ART_NAME")} ${track.optString("SNG_TITLE")}")?.let { track to it }
            }.maxByOrNull { it.second }?.first?.optString("SNG_ID")
    }

    override suspend fun streamUrl(context: Context, trackId: String): String? {
        val (apiToken, licenseToken) = userData(context) ?: return null
        val song = gateway(context, "song.getData", apiToken, JSONObject().put("sng_id", trackId)) ?: return null
        val request = JSONObject().put("license_token", licenseToken)
            .put("media", JSONArray().put(JSONObject().put("type", "FULL")
                .put("formats", JSONArray().put(JSONObject().put("cipher", "NONE").put("format", "FLAC")))))
            .put("track_tokens", JSONArray().put(song.optString("TRACK_TOKEN")))
        val media = ProviderHttp.json("$mediaUrl/v1/get_url", body = request.toString())
            ?.optJSONArray("data")?.optJSONObject(0)?.optJSONArray("media")?.optJSONObject(0)
        return media?.optJSONArray("sources")?.optJSONObject(0)?.optString("url")?.ifBlank { null }
    }
}
