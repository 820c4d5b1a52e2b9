/*
 * Steps a crossfade on the main thread with a pause of delayPerStep milliseconds after each step,
 * then passes the next song and its index to SongPlayer to finish the switch. Each step sends the
 * linear progress and a quarter-circle angle derived from it.
 */
package by.calritra.spotishkafly.di

import by.calritra.spotishkafly.data.entity.SongsModel

import kotlin.math.PI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class SongPlayerCrossfadeJob(
    private val steps: Int,
    private val delayPerStep: Int,
    private val nextSong: SongsModel,
    private val nextIdx: Int,
    private val djMode: Boolean
) {
    suspend fun run(scope: CoroutineScope): Any {
        var index = 0
        while (index <= steps && scope.isActive) {
            // With steps = 4 the ratio runs 0, 0.25, 0.5, 0.75 and 1, so there are steps + 1 calls
            // and the last one reaches full progress.
            val ratio = index.toFloat() / steps.toFloat()
            // Angle in radians (0..PI/2) for the fade curve
            val eased = ((ratio * PI) / 2.0).toFloat()
            withContext(Dispatchers.Main) {
                SongPlayer.crossfadeStep(eased, djMode, ratio)
            }
            delay(delayPerStep.toLong())
            if (index == steps) break
            index += 1
        }
        SongPlayer.finalizeCrossfade(nextSong, nextIdx)
        return Unit
    }
}
