/*
 * One image of an entity, given only by its URL.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyImage(
    val url: String = "",
)
