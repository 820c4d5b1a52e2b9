/*
 * Streams a playlist's songs into a flow: Loading first, then one or more Success or Error
 * responses. Ids with the local prefix come from stored local playlists. Without a token, a stored
 * offline collection is used instead. Otherwise Spotify tracks are fetched 100 per page, and the
 * growing list is emitted after each page.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.isDownloaded
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

internal suspend fun FlowCollector<Response<List<SongsModel>>>.emitPlaylistSongs(
    api: Api,
    playlistId: String
) {
    emit(Response.Loading())

    if (playlistId.isBlank()) {
        emit(Response.Success(emptyList()))
        return
    }

    // Ищем в локальных плейлистах
    if (playlistId.startsWith("local_pl_")) {
        // If an id has the prefix but no stored playlist matches, the code falls through to the
        // token check and Spotify.
        val localPlaylist = LocalPlaylistPref.getLocalPlaylist(api.context, playlistId)
        if (localPlaylist != null) {
            emit(Response.Success(localPlaylist.songs))
            return
        }
    }

    if (!SpotifyTokenProvider.ensureToken(api.context)) {
        val offline = OfflineCollectionsPref.getCollection(api.context, playlistId)
        if (offline != null) {
            // Songs that are not downloaded are dropped, so this can emit an empty list.
            emit(Response.Success(offline.songs.filter { isDownloaded(api.context, it.id.toString()) }))
        } else {
            emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
        }
        return
    }

    val firstPage = Spotify.playlistTracks(playlistId, limit = 100)
    val error = firstPage.exceptionOrNull()
    if (error != null) {
        Log.e(
            VMPPBridge.decryptString(27048),
            VMPPBridge.decryptString(27116),
            error
        )
        emit(
            Response.Error(
                error.message ?: api.context.getString(R.string.error_generic)
            )
        )
        return
    }
    val page = firstPage.getOrThrow()

    // Items whose track is null are skipped, so a page can yield fewer songs than items.
    val all = page.items.mapNotNull { it.track?.let { t -> api.toSongModel(t) } }.toMutableList()
    emit(Response.Success(all.toList()))

    var offset = page.items.size
    // With total 250, pages start at offsets 0, 100 and 200, giving three Success emissions. An
    // empty first page stops the loop at once.
    while (offset < page.total && page.items.isNotEmpty()) {
        val next = Spotify.playlistTracks(playlistId, limit = 100, offset = offset).getOrNull()
        // A failed or empty later page ends the loop quietly. The last emitted partial list then
        // stays the final result.
        if (next == null || next.items.isEmpty()) break
        val nextSongs = next.items.mapNotNull { it.track?.let { t -> api.toSongModel(t) } }
        all.addAll(nextSongs)
        offset += next.items.size
        // A copy is emitted so that lists already sent stay unchanged when all grows.
        emit(Response.Success(all.toList()))
    }
}
