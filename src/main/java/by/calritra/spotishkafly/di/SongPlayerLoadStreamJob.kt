package by.calritra.spotishkafly.di

import android.content.Context

internal class SongPlayerLoadStreamJob(
    private val song: String,
    private val appContext: Context,
    private val streamUrl: String
) {
    suspend fun run(): Any {
        // A newer request has replaced this song, so its stream URL is dropped.
        if (SongPlayer.currentRequest != song) {
            SongPlayer.updateResolveStatus(false)
            return Unit
        }
        SongPlayer.ensurePlayer(appContext)
        SongPlayer.player!!.setMediaItem(SongPlayer.buildMediaItem(streamUrl, SongPlayer.streamMimeType(streamUrl), song))
        SongPlayer.player!!.prepare()
        // The saved position applies only to the song being restored and only when it is past
        // zero.
        if (song == SongPlayer.restoreQuery && SongPlayer.restorePositionMs > 0L) {
            SongPlayer.player!!.seekTo(SongPlayer.restorePositionMs)
        }
        // Cleared after one use, so playing the same song again starts from the beginning.
        SongPlayer.restoreQuery = null
        SongPlayer.player!!.playWhenReady = SongPlayer.playWhenResolved
        SongPlayer.loadedQuery = song
        SongPlayer.updateResolveStatus(false)
        return Unit
    }
}
