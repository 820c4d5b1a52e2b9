package by.calritra.spotishkafly.ui.screens

import by.calritra.spotishkafly.di.SongPlayer
import org.junit.rules.ExternalResource

/** SongPlayer outlives each test's application: the player and requests a test made go with the test. */
class ReleaseSongPlayer : ExternalResource() {
    override fun after() = releaseSongPlayer()
}

/** Drops a crossfade, a resolve or restore still pending, and releases the player. */
internal fun releaseSongPlayer() {
    SongPlayer.cancelCrossfade()
    SongPlayer.restoreQuery = null
    SongPlayer.player?.release()
    SongPlayer.player = null
    SongPlayer.currentRequest = null
    SongPlayer.loadedQuery = null
}
