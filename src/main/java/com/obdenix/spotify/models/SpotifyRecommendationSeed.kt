/*
 * Serializable seed record; each field defaults to null when absent.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
public data class SpotifyRecommendationSeed(
    val id: String? = null,
    val type: String? = null,
    val href: String? = null,
)
