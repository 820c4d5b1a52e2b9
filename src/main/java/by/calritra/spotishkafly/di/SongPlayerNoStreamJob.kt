package by.calritra.spotishkafly.di

import android.content.Context
import android.widget.Toast

import by.calritra.spotishkafly.R

/**
 * Holds the app context, which is passed along with the value on each run.
 */
internal class SongPlayerNoStreamJob(
    private val appContext: Context
) {
    /**
     * The failure step for a song no stream was found for: what was playing stops, the state shows
     * it paused, and the user is told. The value is handed back unchanged.
     */
    suspend fun run(value: Any): Any {
        SongPlayer.player?.stop()
        SongPlayer.boundState?.setPlaying(false)
        Toast.makeText(appContext, appContext.getString(R.string.player_error), Toast.LENGTH_SHORT).show()
        return value
    }
}
