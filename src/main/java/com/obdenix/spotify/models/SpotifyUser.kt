package com.obdenix.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user, and the owner of a playlist.
 */
@Serializable
data class SpotifyUser(
    val id: String = "",
    @SerialName("display_name")
    val displayName: String? = null,
    val images: List<SpotifyImage> = emptyList(),
)
