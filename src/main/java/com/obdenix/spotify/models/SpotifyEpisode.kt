/*
 * A podcast episode: its name, images, duration in milliseconds, explicit flag and optional show.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpotifyEpisode(
    val id: String = "",
    val name: String = "",
    val images: List<SpotifyImage> = emptyList(),
    @SerialName("duration_ms")
    val durationMs: Int = 0,
    val explicit: Boolean = false,
    val show: SpotifyShow? = null,
)
