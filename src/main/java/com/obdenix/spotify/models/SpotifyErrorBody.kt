/*
 * Serializable error details with a status and message; reason falls back to null when the JSON
 * omits it.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyErrorBody(
    val status: Int,
    val message: String,
    val reason: String? = null,
)
