/*
 * Serializable pair of a count and an href; both have defaults, so either may be missing from
 * decoded input.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPlaylistTracksRef(
    val total: Int = 0,
    val href: String? = null,
)
