/*
 * Streams an artist's top tracks into a flow collector as Response states: Loading first, then one
 * Success or Error. A blank name, or a search with no usable artist id, ends in an empty Success.
 * A failed token check ends in Error before Spotify is queried.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

internal suspend fun FlowCollector<Response<List<SongsModel>>>.emitArtistSongs(artistName: String, api: Api) {
    emit(Response.Loading())
    if (artistName.isBlank()) {
        emit(Response.Success(emptyList()))
        return
    }

    val authenticated = SpotifyTokenProvider.ensureToken(api.context)
    if (!authenticated) {
        emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
        return
    }

    // Only the first hit is used. getOrNull turns a failed search into null, so a search error
    // gives an empty list rather than Error.
    val spotifyArtist = Spotify.search(
        query = artistName,
        types = listOf(VMPPBridge.decryptString(27057)),
        limit = 1,
    ).getOrNull()?.artists?.items?.firstOrNull()
    val artistId = spotifyArtist?.id
    if (artistId.isNullOrBlank()) {
        emit(Response.Success(emptyList()))
        return
    }
    val artistCover = spotifyArtist?.images?.firstOrNull()?.url.orEmpty()

    // Only a failure of the top-tracks call becomes Error; when the exception has no message, the
    // generic error string is used.
    Spotify.artistTopTracks(artistId).fold(
        onSuccess = { result ->
            emit(
                Response.Success(
                    result.tracks.map { dto ->
                        val song = api.toSongModel(dto)
                        // Tracks without their own cover fall back to the artist image.
                        if (song.coverUri.isBlank()) song.copy(coverUri = artistCover) else song
                    },
                ),
            )
        },
        onFailure = { throwable ->
            Log.e(VMPPBridge.decryptString(27048), VMPPBridge.decryptString(27075), throwable)
            emit(Response.Error(throwable.message ?: api.context.getString(R.string.error_generic)))
        },
    )
}
