package com.obdenix.spotify

import com.obdenix.spotify.models.SpotifyTrack
import kotlinx.serialization.Serializable

/**
 * playcount stays null where the source gives no play count.
 */
@Serializable
data class ArtistOverviewTrack(
    val track: SpotifyTrack,
    val playcount: Long? = null,
)
