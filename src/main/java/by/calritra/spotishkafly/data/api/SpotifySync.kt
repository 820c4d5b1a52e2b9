package by.calritra.spotishkafly.data.api

import android.content.Context
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Mirrors the app's like and playlist changes to the user's Spotify library. The writes run in the
 * background and are skipped without a sign-in or a track id (a local song has none); the app's own
 * stores are already changed by the caller.
 */
object SpotifySync {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setTrackSaved(context: Context, trackId: String, saved: Boolean): Job =
        write(context, trackId) { Spotify.setTracksSaved(listOf(trackId), saved) }

    fun addTrackToPlaylist(context: Context, playlistId: String, trackId: String): Job =
        write(context, trackId) { Spotify.addToPlaylist(playlistId, listOf(trackId)) }

    fun removeTrackFromPlaylist(context: Context, playlistId: String, trackId: String): Job =
        write(context, trackId) { Spotify.removeFromPlaylist(playlistId, listOf(trackId)) }

    /** Reads the playlist page by page until the track turns up; false when it can't be read. */
    suspend fun isInPlaylist(context: Context, playlistId: String, trackId: String): Boolean {
        if (trackId.isBlank() || !SpotifyTokenProvider.ensureToken(context)) return false
        var offset = 0
        while (true) {
            val page = Spotify.playlistTracks(playlistId, limit = 50, offset = offset).getOrNull() ?: return false
            if (page.items.any { it.track?.id == trackId }) return true
            offset += page.items.size
            if (page.items.isEmpty() || offset >= page.total) return false
        }
    }

    private fun write(context: Context, trackId: String, call: suspend () -> Result<Unit>): Job = scope.launch {
        if (trackId.isNotBlank() && SpotifyTokenProvider.ensureToken(context)) call()
    }
}
