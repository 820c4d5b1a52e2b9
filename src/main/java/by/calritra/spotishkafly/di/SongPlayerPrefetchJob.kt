/*
 * Resolves a song's stream URL in the background and caches its intro. A resolution failure is
 * ignored, and then nothing is cached.
 */
package by.calritra.spotishkafly.di

import android.content.Context

internal class SongPlayerPrefetchJob(
    private val appContext: Context,
    private val song: String
) {
    suspend fun run(): Any {
        val streamUrl = runCatching {
            SongPlayer.resolveStreamUrl(song, appContext, false)
        }.getOrNull()
        if (streamUrl != null) {
            SongPlayer.cacheIntro(streamUrl, appContext)
        }
        return Unit
    }
}
