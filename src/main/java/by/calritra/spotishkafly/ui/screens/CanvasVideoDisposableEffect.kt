/*
 * Compose effect cleanup for a canvas video player that detaches the given listener and then
 * releases the ExoPlayer. A released ExoPlayer cannot be played again.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class CanvasVideoDisposableEffect(
    private val exo: ExoPlayer,
    private val listener: CanvasVideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exo.apply {
            removeListener(listener)
            release()
        }
    }
}
