package by.calritra.spotishkafly.ui.components

import by.calritra.spotishkafly.data.api.fetchPlaylistsPage
import com.obdenix.spotify.models.SpotifyPlaylist

@Volatile
private var cachedPlaylists: List<SpotifyPlaylist>? = null

/**
 * The signed-in user's Spotify playlists, every page, fetched once with the token already set and
 * then kept; null when they can't be read (no sign-in or no connection), and then tried again next
 * time.
 */
suspend fun getOrFetchPlaylists(): List<SpotifyPlaylist>? {
    cachedPlaylists?.let { return it }
    val all = mutableListOf<SpotifyPlaylist>()
    do {
        val page = fetchPlaylistsPage(all.size).getOrNull() ?: return null
        all += page.items
    } while (page.items.isNotEmpty() && all.size < page.total)
    return all.also { cachedPlaylists = it }
}
