/*
 * Fetches one page of the user's saved albums from Spotify: up to 50 items starting at the given
 * offset.
 */
package by.calritra.spotishkafly.data.api

import com.obdenix.spotify.Spotify
import com.obdenix.spotify.models.SpotifyAlbum
import com.obdenix.spotify.models.SpotifyPaging

internal suspend fun fetchAlbumsPage(offset: Int): Result<SpotifyPaging<SpotifyAlbum>> =
    Spotify.myAlbums(limit = 50, offset = offset)
