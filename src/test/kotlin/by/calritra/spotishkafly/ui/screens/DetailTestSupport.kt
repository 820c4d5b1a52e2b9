package by.calritra.spotishkafly.ui.screens

import by.calritra.spotishkafly.di.SongPlayer
import org.junit.rules.ExternalResource

/** SongPlayer outlives each test's application: the player and request a played row made go with the test. */
class ReleaseSongPlayer : ExternalResource() {
    override fun after() {
        SongPlayer.cancelCrossfade()
        SongPlayer.player?.release()
        SongPlayer.player = null
        SongPlayer.currentRequest = null
        SongPlayer.loadedQuery = null
    }
}
