/*
 * Waits one and a half seconds, then sets SongPlayer's resolve status to false.
 */
package by.calritra.spotishkafly.di

import kotlinx.coroutines.delay

internal class SongPlayerDelayedStatus {
    suspend fun run(): Any {
        delay(1_500L)
        SongPlayer.updateResolveStatus(false)
        return Unit
    }
}
