/*
 * Wraps a SpotifyErrorBody under the JSON key "error" for kotlinx.serialization decoding.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyErrorResponse(
    val error: SpotifyErrorBody,
)
