/*
 * Serializable library folder record with a URI, a name and a child count; input decoded without
 * totalChildren gets a count of zero.
 */
package com.obdenix.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyLibraryFolder(
    val uri: String,
    val name: String,
    val totalChildren: Int = 0,
)
