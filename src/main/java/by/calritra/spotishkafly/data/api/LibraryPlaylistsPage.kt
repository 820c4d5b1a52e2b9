/*
 * Fetches one page of the user's playlists from Spotify: up to 50 items per call starting at the
 * given offset.
 */
package by.calritra.spotishkafly.data.api

import com.obdenix.spotify.Spotify
import com.obdenix.spotify.models.SpotifyPaging
import com.obdenix.spotify.models.SpotifyPlaylist

internal suspend fun fetchPlaylistsPage(offset: Int): Result<SpotifyPaging<SpotifyPlaylist>> =
    Spotify.myPlaylists(limit = 50, offset = offset)
