package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

/**
 * episodes is only present when the show itself is fetched.
 */
@Serializable
data class SpotifyShow(
    val id: String = "",
    val name: String = "",
    val publisher: String = "",
    val images: List<SpotifyImage> = emptyList(),
    val episodes: SpotifyPaging<SpotifyEpisode>? = null,
)
