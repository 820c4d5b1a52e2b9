/*
 * Serializable saved-album record: JSON key added_at fills addedAt, which defaults to null when
 * absent, while album is required.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpotifySavedAlbum(
    @SerialName("added_at")
    val addedAt: String? = null,
    val album: SpotifyAlbum,
)
