package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

/**
 * One page of a list; total counts every item, not only this page's.
 */
@Serializable
data class SpotifyPaging<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
)
