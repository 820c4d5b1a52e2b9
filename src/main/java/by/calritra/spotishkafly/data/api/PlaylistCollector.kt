/*
 * Turns a playlist id into one AlbumsModel and emits it through a flow collector: Loading first,
 * then exactly one Success or Error. Ids prefixed "local_pl_" are read from locally stored
 * playlists. Without a usable Spotify token, offline-saved collections are tried instead.
 * Otherwise the playlist is fetched from Spotify.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

private fun getLogTag(): String = VMPPBridge.decryptString(27048)

internal suspend fun FlowCollector<Response<AlbumsModel>>.collectPlaylist(
    playlistId: String,
    api: Api,
) {
    // Loading goes out before any storage or network work, so a collector sees it even when the id
    // is rejected right after.
    emit(Response.Loading())

    if (playlistId.isBlank()) {
        emit(Response.Error(api.context.getString(R.string.error_missing_playlist_id)))
        return
    }

    // A "local_pl_" id with no stored playlist is not an error; it falls through to the offline
    // and Spotify paths below.
    if (playlistId.startsWith("local_pl_")) {
        val local = LocalPlaylistPref.getLocalPlaylist(api.context, playlistId)
        if (local != null) {
            // Every path builds the model id from api.stableId over "playlist:" plus the playlist
            // id; here the time field is the song count, e.g. 3 songs gives "3 " then
            // library_songs formatted with 3.
            emit(
                Response.Success(
                    AlbumsModel(
                        id = api.stableId("playlist:${local.id}"),
                        artists = api.context.getString(R.string.library_local_playlist),
                        coverUri = local.coverUri,
                        name = local.name,
                        time = "${local.songs.size} " +
                            api.context.getString(R.string.library_songs, local.songs.size),
                    )
                )
            )
            return
        }
    }

    // Without a valid token, fall back to a collection saved for offline use
    if (!SpotifyTokenProvider.ensureToken(api.context)) {
        // The offline store is keyed by the same playlist id, and its time field shows the
        // available-offline label rather than a count.
        val offline = OfflineCollectionsPref.getCollection(api.context, playlistId)
        if (offline != null) {
            emit(
                Response.Success(
                    AlbumsModel(
                        id = api.stableId("playlist:${offline.id}"),
                        artists = offline.artists,
                        coverUri = offline.coverUri,
                        name = offline.name,
                        time = api.context.getString(R.string.library_available_offline),
                    )
                )
            )
        } else {
            emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
        }
        return
    }

    // A missing owner or image list gives empty artists or cover strings, and the description goes
    // through stripHtml; on failure the exception message, or a generic string, becomes the error.
    Spotify.playlist(playlistId).fold(
        onSuccess = { detail ->
            emit(
                Response.Success(
                    AlbumsModel(
                        id = api.stableId("playlist:${detail.id}"),
                        artists = detail.owner?.displayName ?: "",
                        coverUri = detail.images.firstOrNull()?.url ?: "",
                        name = detail.name,
                        time = api.stripHtml(detail.description),
                    )
                )
            )
        },
        onFailure = { e ->
            Log.e(getLogTag(), "getPlaylist failed", e)
            emit(Response.Error(e.message ?: api.context.getString(R.string.error_generic)))
        },
    )
}
