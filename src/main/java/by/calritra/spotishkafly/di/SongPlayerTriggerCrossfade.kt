/*
 * Starts a crossfade into a given next song by resolving its stream URL, working out how long the
 * fade may last, preparing the player on the main thread, then handing off to the fade.
 */
package by.calritra.spotishkafly.di

import android.content.Context
import android.util.Log
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.isCrossfadeDjMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noxid.fox.sckit.VMPPBridge

internal class SongPlayerTriggerCrossfade(
    private val nextSong: SongsModel,
    private val ctx: Context,
    private val configuredMs: Int,
    private val currentIndex: Int
) {
    suspend operator fun invoke() {
        try {
            // 1) Resolve the stream URL, then compute the remaining delay on Main
            val nextUrl = SongPlayer.resolveStreamUrl(nextSong.url, ctx, true)
            // An unresolved URL clears the crossfading flag and returns before any player setup.
            if (nextUrl == null) {
                SongPlayer.isCrossfading = false
                return
            }
            val remaining = withContext(Dispatchers.Main) { SongPlayer.calculateRemainingTime(configuredMs) }
            // The fade lasts the configured time, capped by the remaining time and floored at one
            // second: configured 5000 and remaining 300 give 1000.
            val delayMs = minOf(configuredMs.toLong(), remaining).coerceAtLeast(1000L).toInt()
            val djMode = isCrossfadeDjMode(ctx)

            // 2) Prepare the next song on Main
            withContext(Dispatchers.Main) { SongPlayer.setupCrossfade(ctx, nextSong, nextUrl) }

            // 3) Run the crossfade
            SongPlayer.performCrossfade(delayMs, djMode, nextSong, currentIndex + 1)
        } catch (e: Exception) {
            // A failure at any step is logged and cancels the crossfade instead of propagating.
            Log.e(VMPPBridge.decryptString(27382), "crossfade failed", e)
            SongPlayer.cancelCrossfade()
        }
    }
}
