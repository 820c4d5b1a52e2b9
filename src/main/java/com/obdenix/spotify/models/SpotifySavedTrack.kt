/*
 * Same shape for tracks: added_at maps to nullable addedAt with a null default, and track has no
 * default, so it is required.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpotifySavedTrack(
    @SerialName("added_at")
    val addedAt: String? = null,
    val track: SpotifyTrack,
)
