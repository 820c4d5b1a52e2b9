/*
 * Fetches one page of up to 50 entries from Spotify.myArtists, starting at the given offset.
 */
package by.calritra.spotishkafly.data.api

import com.obdenix.spotify.Spotify

internal suspend fun followedArtists(offset: Int) = Spotify.myArtists(limit = 50, offset = offset)
