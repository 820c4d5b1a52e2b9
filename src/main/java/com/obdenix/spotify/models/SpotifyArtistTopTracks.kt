/*
 * An artist's top tracks, all in one list.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyArtistTopTracks(
    val tracks: List<SpotifyTrack> = emptyList(),
)
