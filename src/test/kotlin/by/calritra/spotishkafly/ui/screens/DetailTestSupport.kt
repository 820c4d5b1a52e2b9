package by.calritra.spotishkafly.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import org.junit.Before
import org.junit.Rule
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

/** A detail screen's test: signed in to the stand-in, a compose host, the player released after each test. */
abstract class SignedInScreenTest : WithSpotifyStandIn() {

    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @get:Rule(order = 2)
    val player = ReleaseSongPlayer()

    protected val state = CurrentSongState()

    @Before
    fun signIn() = SpotifySession.setSpDc(context, KNOWN_SP_DC)
}
