package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

/**
 * One entry of a playlist; track is null for entries that are no longer available.
 */
@Serializable
data class SpotifyPlaylistTrack(
    val track: SpotifyTrack? = null,
)
