/*
 * Decodes a response whose paged albums sit under "albums", left null when that field is missing.
 */
package com.obdenix.spotify

import com.obdenix.spotify.models.SpotifyAlbum
import com.obdenix.spotify.models.SpotifyPaging
import kotlinx.serialization.Serializable

@Serializable
internal data class NewReleasesResponse(
    val albums: SpotifyPaging<SpotifyAlbum>? = null,
)
