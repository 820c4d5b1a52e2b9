/*
 * Emits a track search into a Response flow: Loading first, then an empty Success for a blank
 * query, an Error when no token is available, or the mapped search results.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

private const val SEARCH_LIMIT = 30

internal suspend fun FlowCollector<Response<List<SongsModel>>>.collectSearchTracks(
    api: Api,
    query: String,
) {
    emit(Response.Loading())
    if (query.isBlank()) {
        emit(Response.Success(emptyList()))
        return
    }
    if (!SpotifyTokenProvider.ensureToken(api.context)) {
        emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
        return
    }
    // At most SEARCH_LIMIT (30) results are requested; a page without tracks becomes an empty
    // Success rather than an Error.
    Spotify.search(query, listOf(getTrackSearchType()), limit = SEARCH_LIMIT)
        .onSuccess { page ->
            val songs = page.tracks?.items.orEmpty().map(api::toSongModel)
            emit(Response.Success(songs))
        }
        .onFailure {
            Log.e(getLogTag(), getSearchErrorLogMessage(), it)
            // Falls back to a generic localized message when the exception has no message.
            emit(Response.Error(it.message ?: api.context.getString(R.string.error_generic)))
        }
}

private fun getTrackSearchType(): String = VMPPBridge.decryptString(2954)

private fun getSearchErrorLogMessage(): String = VMPPBridge.decryptString(27098)

private fun getLogTag(): String = VMPPBridge.decryptString(27048)
