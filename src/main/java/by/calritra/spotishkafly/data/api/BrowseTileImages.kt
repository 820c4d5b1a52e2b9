/*
 * Finds a cover image URL for a genre by searching with the genre as query and taking the first
 * image of the first playlist found, memoizing non-blank URLs per genre in a process-wide map.
 */
package by.calritra.spotishkafly.data.api

import android.content.Context
import com.obdenix.spotify.Spotify
import noxid.fox.sckit.VMPPBridge
import java.util.concurrent.ConcurrentHashMap

object BrowseTileImages {

    private val cache = ConcurrentHashMap<String, String>()

    suspend fun coverFor(context: Context, genre: String): String {
        cache[genre]?.let { return it }
        val appContext = context.applicationContext
        if (!SpotifyTokenProvider.ensureToken(appContext)) return ""

        val url = Spotify.search(
            query = genre,
            types = listOf(getPlaylistSearchType()),
            limit = 1
        )
            .getOrElse { return "" }
            .playlists
            ?.items
            ?.firstOrNull()
            ?.images
            ?.firstOrNull()
            ?.url
            .orEmpty()

        // Blank results stay uncached, so a failed or empty lookup is retried on the next call.
        if (url.isNotBlank()) {
            cache[genre] = url
        }
        return url
    }

    private fun getPlaylistSearchType(): String = VMPPBridge.decryptString(2952)
}
