package by.calritra.spotishkafly.data.api

import android.content.Context
import com.obdenix.spotify.Spotify
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Exchanges the stored sp_dc cookie for an access token at the token service (system property
 * spotify.token.url) and hands it to [Spotify]. A token is reused until a minute before it expires.
 */
object SpotifyTokenProvider {

    private val json = Json { ignoreUnknownKeys = true }

    private var tokenFor: String? = null
    private var expiresAtMs = 0L

    private val tokenUrl: String
        get() = System.getProperty("spotify.token.url", "https://open.spotify.com/get_access_token")

    @Serializable
    private class TokenResponse(val accessToken: String, val accessTokenExpirationTimestampMs: Long)

    /** True when a token is ready; false without a sign-in or when the service refuses it. */
    suspend fun ensureToken(context: Context): Boolean = withContext(Dispatchers.IO) {
        val spDc: String
        val key: String
        synchronized(this@SpotifyTokenProvider) {
            spDc = SpotifySession.spDc(context)
            key = "$tokenUrl|$spDc"
            if (spDc.isBlank()) {
                Spotify.accessToken = null
                tokenFor = null
                return@withContext false
            }
            if (tokenFor == key && System.currentTimeMillis() < expiresAtMs - 60_000) return@withContext true
        }
        val token = runCatching {
            val connection = URL(tokenUrl).openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Cookie", "sp_dc=$spDc")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                json.decodeFromString<TokenResponse>(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
        synchronized(this@SpotifyTokenProvider) {
            Spotify.accessToken = token?.accessToken
            tokenFor = if (token != null) key else null
            expiresAtMs = token?.accessTokenExpirationTimestampMs ?: 0L
        }
        token != null
    }
}
