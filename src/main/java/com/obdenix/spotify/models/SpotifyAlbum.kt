package com.obdenix.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * tracks is only present when the album itself is fetched, not in lists of albums.
 */
@Serializable
data class SpotifyAlbum(
    val id: String = "",
    val name: String = "",
    @SerialName("album_type")
    val albumType: String? = null,
    @SerialName("release_date")
    val releaseDate: String? = null,
    val artists: List<SpotifyArtist> = emptyList(),
    val images: List<SpotifyImage> = emptyList(),
    val tracks: SpotifyPaging<SpotifyTrack>? = null,
)
