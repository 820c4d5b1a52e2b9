/*
 * Produces one album's song list for a flow collector as a sequence of responses: a loading state
 * first, then one success or error. Without a token it serves the downloaded songs of a stored
 * offline copy. With a token it first tries the album name as a direct ID, then falls back to a
 * search and lets Api pick the best match.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.isDownloaded
import kotlinx.coroutines.flow.FlowCollector
import noxid.fox.sckit.VMPPBridge

internal class AlbumSongsFlow(
    private val albumName: String,
    private val artist: String,
    private val api: Api
) {
    companion object {
        // Decrypted on each use
        private val ALBUM_ID_PATTERN: String get() = VMPPBridge.decryptString(27069)
        private val LOG_ERROR_MESSAGE: String get() = VMPPBridge.decryptString(27083)
        private val LOG_TAG: String get() = VMPPBridge.decryptString(27048)
        private val SEARCH_TYPE: String get() = VMPPBridge.decryptString(725)
    }

    /**
     * Every path emits Loading and then exactly one Success or Error. A blank album name yields an
     * empty list before any token check or network call.
     */
    suspend fun collect(collector: FlowCollector<Response<List<SongsModel>>>) {
        collector.emit(Response.Loading())

        if (albumName.isBlank()) {
            collector.emit(Response.Success(emptyList()))
            return
        }
        if (!SpotifyTokenProvider.ensureToken(api.context)) {
            // Without a token, fall back to the downloaded songs of the offline copy
            val snap = OfflineCollectionsPref.getCollection(api.context, "album:" + albumName + "|" + artist)
            if (snap != null) {
                // Keeps only songs that isDownloaded reports by id. An empty result is still a
                // Success.
                val downloaded = snap.songs.filter { isDownloaded(api.context, it.id.toString()) }
                collector.emit(Response.Success(downloaded))
            } else {
                collector.emit(Response.Error(api.context.getString(R.string.error_spotify_not_authenticated)))
            }
            return
        }

        // Only names that fully match the pattern are tried as IDs. A failed ID lookup falls
        // through to search instead of erroring.
        val albumById = if (ALBUM_ID_PATTERN.toRegex().matches(albumName)) {
            com.obdenix.spotify.Spotify.album(albumName).getOrNull()
        } else null
        if (albumById != null) {
            val songs = albumById.tracks?.items.orEmpty()
            collector.emit(Response.Success(songs.map { api.toSongModel(it) }))
            return
        }

        // With album "Blue" and artist "Joni" the query is "Blue Joni", and a blank artist gives
        // just "Blue".
        val query = if (artist.isBlank()) albumName else "$albumName $artist"
        val searchResult = com.obdenix.spotify.Spotify.search(
            query,
            listOf(SEARCH_TYPE),
            10
        )
        val searchAlbums = searchResult.getOrNull()?.albums?.items.orEmpty()
        val picked = api.pickAlbum(searchAlbums, albumName, artist)
        val pickedId = picked?.id
        // A failed search gives an empty list through getOrNull, so it ends here as an empty
        // Success rather than an Error.
        if (pickedId.isNullOrBlank()) {
            collector.emit(Response.Success(emptyList()))
        } else {
            // Only this second fetch reports failure. It logs the exception and uses the generic
            // message when the exception has none.
            com.obdenix.spotify.Spotify.album(pickedId).fold(
                onSuccess = { album ->
                    val songs = album.tracks?.items.orEmpty()
                    collector.emit(Response.Success(songs.map { api.toSongModel(it) }))
                },
                onFailure = { e ->
                    Log.e(LOG_TAG, LOG_ERROR_MESSAGE, e)
                    collector.emit(Response.Error(e.message ?: api.context.getString(R.string.error_generic)))
                }
            )
        }
    }
}
