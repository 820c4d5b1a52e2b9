/*
 * Serializable result holding tracks and their seeds; absent lists default to empty.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
public data class SpotifyRecommendations(
    val tracks: List<SpotifyTrack> = emptyList(),
    val seeds: List<SpotifyRecommendationSeed> = emptyList(),
)
