/*
 * Serializable search result with optional paged shows and episodes, each null when missing from
 * the input.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPodcastSearchResult(
    val shows: SpotifyPaging<SpotifyShow>? = null,
    val episodes: SpotifyPaging<SpotifyEpisode>? = null
)
