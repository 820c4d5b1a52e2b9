/*
 * Player listener that forwards every playback error to an optional callback. When the callback is
 * null, errors are ignored.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class CanvasVideoPlayerListener(private val onError: (() -> Unit)?) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        onError?.invoke()
    }

        }
