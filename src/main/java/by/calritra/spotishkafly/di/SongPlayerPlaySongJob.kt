/*
 * Resolves a stream URL for the requested song. If that song is still the current request, it
 * loads the stream on the main thread and starts position watching. Paths that fail or are no
 * longer current set the resolve status to false.
 */
package by.calritra.spotishkafly.di

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import noxid.fox.sckit.VMPPBridge

internal class SongPlayerPlaySongJob(
    private val song: String,
    private val appContext: Context
) {
    suspend fun run(): Any {
        try {
            val streamUrl = SongPlayer.resolveStreamUrl(song, appContext, true)
            if (streamUrl == null) {
                val existing = SongPlayer.boundState?.resolveError?.value
                // The no-stream handler runs only while this song is still current and no error
                // text is already set.
                if (SongPlayer.currentRequest == song && existing.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        SongPlayerNoStreamJob(appContext).run(Unit)
                    }
                }
                // A blank error that is not null stays as it is. Only a null error gets the
                // fallback message.
                if (existing == null) {
                    SongPlayer.boundState?.updateResolveError(resolveFailedMessage())
                }
                SongPlayer.updateResolveStatus(false)
                return Unit
            }
            // Another song was requested while this one was resolving, so this result is dropped.
            if (SongPlayer.currentRequest != song) {
                SongPlayer.updateResolveStatus(false)
                return Unit
            }
            withContext(Dispatchers.Main) {
                SongPlayerLoadStreamJob(song, appContext, streamUrl).run()
            }
            SongPlayer.startPositionWatch()
            return Unit
        } catch (exception: Exception) {
            Log.e(logTag(), songErrorPrefix() + song, exception)
            SongPlayer.boundState?.updateResolveError(exception.message ?: "Playback failed")
            SongPlayer.updateResolveStatus(false)
            return Unit
        }
    }

    private fun songErrorPrefix() = VMPPBridge.decryptString(27381)

    private fun resolveFailedMessage() = VMPPBridge.decryptString(27367)

    private fun logTag() = VMPPBridge.decryptString(27382)
}
