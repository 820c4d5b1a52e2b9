/*
 * Holds one artist's profile page data as a kotlinx-serializable value, pairing identity and
 * listener figures with image sets, top tracks, releases, appearances and related artists.
 */
package com.obdenix.spotify

import com.obdenix.spotify.models.SpotifyAlbum
import com.obdenix.spotify.models.SpotifyArtist
import com.obdenix.spotify.models.SpotifyImage
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with absent fields: id and name fall
 * back to empty strings, monthlyListeners and biography to null, and each list to empty.
 */
@Serializable
data class SpotifyArtistOverview(
    val id: String = String(),
    val name: String = String(),
    val verified: Boolean = false,
    val monthlyListeners: Long? = null,
    val biography: String? = null,
    val avatarImages: List<SpotifyImage> = emptyList(),
    val headerImages: List<SpotifyImage> = emptyList(),
    val topTracks: List<ArtistOverviewTrack> = emptyList(),
    val popularReleases: List<SpotifyAlbum> = emptyList(),
    val appearsOn: List<SpotifyAlbum> = emptyList(),
    val relatedArtists: List<SpotifyArtist> = emptyList(),
)
