/*
 * Decodes a list of artists, defaulting to empty when the field is missing.
 */
package com.obdenix.spotify

import com.obdenix.spotify.models.SpotifyArtist
import kotlinx.serialization.Serializable

@Serializable
internal data class RelatedArtistsResponse(
    val artists: List<SpotifyArtist> = emptyList(),
)
