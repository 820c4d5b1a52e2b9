/*
 * A playlist's header data; owner and tracks may be absent from an answer.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPlaylist(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val owner: SpotifyUser? = null,
    val images: List<SpotifyImage> = emptyList(),
    val tracks: SpotifyPlaylistTracksRef? = null,
)
