package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

/**
 * Each section is null when the search did not ask for its type.
 */
@Serializable
data class SpotifySearchResult(
    val tracks: SpotifyPaging<SpotifyTrack>? = null,
    val albums: SpotifyPaging<SpotifyAlbum>? = null,
    val artists: SpotifyPaging<SpotifyArtist>? = null,
    val playlists: SpotifyPaging<SpotifyPlaylist>? = null,
    val shows: SpotifyPaging<SpotifyShow>? = null,
    val episodes: SpotifyPaging<SpotifyEpisode>? = null,
)
