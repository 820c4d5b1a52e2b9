package by.calritra.spotishkafly.ui.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import by.calritra.spotishkafly.di.SongPlayer

class PlaybackServiceMediaControlReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        // The session's custom actions: repeat steps to the next mode; close stops the player, which
        // takes the notification away, and play starts the song again where it stood.
        when (intent?.action) {
            PlaybackService.ACTION_REPEAT -> SongPlayer.boundState?.cycleRepeatMode()
            PlaybackService.ACTION_CLOSE -> {
                SongPlayer.currentRequest?.let { SongPlayer.setRestorePoint(it, SongPlayer.getCurrentPosition()) }
                SongPlayer.pause()
                SongPlayer.player?.stop()
                SongPlayer.loadedQuery = null
            }
        }
    }
}
