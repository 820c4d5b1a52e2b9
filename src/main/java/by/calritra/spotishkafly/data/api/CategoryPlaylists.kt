/*
 * Searches Spotify playlists for a genre and emits them as library entries: Loading first, then
 * one Success or Error. A blank genre gives an empty Success. A failed token check gives Error
 * before any search. Each hit's subtitle is the playlist label, plus a bullet-owner suffix when an
 * owner name exists, and the list is then deduplicated.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.LibraryEntry
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

internal suspend fun FlowCollector<Response<List<LibraryEntry>>>.emitCategoryPlaylists(genre: String, api: Api) {
    emit(Response.Loading())
    if (genre.isBlank()) {
        emit(Response.Success(emptyList()))
        return
    }

    // ensureToken must succeed before any Spotify call; false stops the flow with the
    // not-authenticated message.
    val authenticated = SpotifyTokenProvider.ensureToken(api.context)
    if (!authenticated) {
        emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
        return
    }

    // Results are capped at 24. Unlike the artist lookup, a failed search here is reported as
    // Error.
    Spotify.search(
        query = genre,
        types = listOf(VMPPBridge.decryptString(2952)),
        limit = 24,
    ).fold(
        onSuccess = { result ->
            val mapped = result.playlists?.items.orEmpty().map { playlist ->
                LibraryEntry(
                    playlist.id,
                    playlist.name,
                    api.context.getString(R.string.library_playlist) +
                        playlist.owner?.displayName?.let { owner ->
                            api.context.getString(R.string.library_bullet_owner, owner)
                        }.orEmpty(),
                    playlist.images.firstOrNull()?.url.orEmpty(),
                    true,
                )
            }
            // Deduplicate by cleaned Spotify id, or by normalized name when the id is blank.
            val deduped = mapped.distinctBy { entry ->
                Api.HomeCache.cleanId(entry.spotifyId).ifBlank { entry.name.trim().lowercase() }
            }
            emit(Response.Success(deduped))
        },
        onFailure = { throwable ->
            Log.e(VMPPBridge.decryptString(27048), VMPPBridge.decryptString(27090), throwable)
            emit(Response.Error(throwable.message ?: api.context.getString(R.string.error_generic)))
        },
    )
}
