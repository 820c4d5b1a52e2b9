/*
 * An audiobook from the user's library, with its id, name, authors and cover images.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyAudiobook(
    val id: String = "",
    val name: String = "",
    val authors: List<Author> = emptyList(),
    val images: List<SpotifyImage> = emptyList(),
) {
    @Serializable
    data class Author(val name: String = "")
}
