/*
 * Compose effect cleanup that unregisters the audio device callback. This must be the same
 * instance that was passed to registerAudioDeviceCallback.
 */
package by.calritra.spotishkafly.ui.screens

import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult

class PlayerConnectRowDisposableEffect(
    private val audioManager: AudioManager,
    private val callback: PlayerConnectRowCallback
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }
}
