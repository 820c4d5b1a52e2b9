/*
 * Tests SavedInSheet and SongOptionsSheet on a 1200 dp tall screen, signed in before every test.
 * Toggles in the sheets are checked in two places. One is the local stores (liked songs, downloads
 * and LocalPlaylistPref). The other is Spotify, through savedTrackIds and
 * SpotifySync.isInPlaylist, which are polled because the sync finishes after the click. The
 * download test serves the song from its own HTTP server, whose reply is held back by a latch so
 * the sheet can be replaced while the download is still running.
 */
package by.calritra.spotishkafly.ui.components

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.ui.screens.ComposeHostActivity
import by.calritra.spotishkafly.ui.screens.waitForText
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.isDownloaded
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.localUrl
import stubs.respond
import stubs.startServer
import java.util.concurrent.CountDownLatch

/** The Saved-in and song options sheets against the stores and the Spotify stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SheetsTest : WithSpotifyStandIn() {

    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * By lazy, the song and its query URL from Api.songQuery are built only when a test first uses
     * them. Its Spotify id, t3, is the one the checks look for.
     */
    private val song by lazy { SongsModel(7, "Low Tide", "Night Roads", "Nova Lane", "", Api(context).songQuery("t3", "Low Tide Nova Lane"), spotifyTrackId = "t3") }

    @Before
    fun setUp() = signIn()

    /**
     * Asks Spotify whether t3 is in the given playlist; tests poll this until the sync shows a
     * toggle.
     */
    private fun inPlaylist(id: String) = runBlocking { SpotifySync.isInPlaylist(context, id, "t3") }

    @Test
    fun likeAndSpotifyPlaylistTogglesAreStoredAndSynced() {
        var saved: Boolean? = null
        // The trailing callback receives the new liked state and records it in saved.
        rule.setContent { SavedInSheet(song, context, {}) { saved = it } }
        rule.onNodeWithText("Liked Songs").performClick()
        assertTrue(isSongLiked(context, "7"))
        assertEquals(true, saved)
        rule.waitUntil(5_000) { "t3" in savedTrackIds() }

        // Spotify playlists appear only after loading, so the test waits for "Road Trip" before
        // tapping it.
        rule.waitForText("Road Trip")
        rule.onNodeWithText("Road Trip").performClick()
        // The first tap adds t3 to pl2 and the second removes it again; each change is awaited
        // separately.
        rule.waitUntil(5_000) { inPlaylist("pl2") }
        rule.onNodeWithText("Road Trip").performClick()
        rule.waitUntil(5_000) { !inPlaylist("pl2") }
    }

    @Test
    fun localPlaylistToggleAndNewPlaylistsByButtonAndDoneKey() {
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_1", "Road Trip", "", emptyList(), 1))
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("playlist:local_pl_1", "Road Trip", "", emptyList(), 2))
        Api.HomeCache.setLibrary(emptyList())
        rule.setContent { SavedInSheet(song, context, {}) }
        // The remote "Road Trip" is hidden behind the local one of the same name, and the stored duplicate is
        // dropped, also after a toggle and a new playlist.
        fun roadTrips() = rule.onAllNodesWithText("Road Trip").fetchSemanticsNodes().size
        // Waits for a remote playlist so the list has fully loaded before the "Road Trip" rows are
        // counted.
        rule.waitForText("This Is Nova Lane")
        assertEquals(1, roadTrips())
        rule.onNodeWithText("Road Trip").performClick()
        assertEquals(1, roadTrips())
        // Membership is checked by both the song id 7 and the track id t3.
        assertTrue(LocalPlaylistPref.isSongInPlaylist(context, "local_pl_1", 7, "t3"))
        assertEquals(null, Api.HomeCache.library)

        // A blank name is harmless: the playlist gets the default name.
        rule.onNodeWithText("New playlist").performClick()
        // Creates a playlist with the name field left blank.
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("New playlist").performClick()
        // The name has surrounding spaces and is submitted through the keyboard's Done action. It
        // is expected back as "Mix".
        rule.onNodeWithText("Playlist name").performTextInput("  Mix ")
        rule.onNodeWithText("  Mix ").performImeAction()
        // Leaves out both "Road Trip" entries, so only the two playlists made here remain, in
        // order of creation.
        val created = LocalPlaylistPref.getLocalPlaylists(context).filter { it.name != "Road Trip" }
        assertEquals(listOf("My playlist", "Mix"), created.map { it.name })
        // Each new playlist gets an id starting with "local_pl_" and holds only the sheet's song.
        assertTrue(created.all { it.id.startsWith("local_pl_") && it.songs == listOf(song) })
        rule.onNodeWithText("Mix").assertExists()
        assertEquals(1, roadTrips())
    }

    @Test
    fun optionsSheetActions() {
        val other = SongsModel(1, "Midnight Drive", "Night Roads", "Nova Lane", "", "t1", spotifyTrackId = "t1")
        val viewModel = PlayerViewModel(CurrentSongState()).apply {
            // Queues song 1 and a copy of the sheet's song under id 2. The sheet's own song keeps
            // id 7.
            updateQueue(listOf(other, song.copy(id = 2)))
            updateSongState("", other.title, other.singer, false, 1, 0, other.album)
        }
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_2", "Gym", "", listOf(song), 2))
        var removed = false
        var dismissed = 0
        lateinit var route: () -> String?
        rule.setContentWith(viewModel) {
            val controller = rememberNavController()
            route = { controller.currentDestination?.route }
            NavHost(controller, "start") {
                composable("start") {}
                composable(albumRoute("{a}", "{b}")) {}
            }
            // local_pl_2 is passed as the open playlist, which makes the "Remove from this
            // playlist" action available. The two callbacks record removal and count dismissals.
            SongOptionsSheet(song, controller, context, "local_pl_2", { removed = true }) { dismissed++ }
        }
        rule.onNodeWithText("Play next").performClick()
        // "Play next" inserts song 7 right after the current song 1, ahead of 2.
        assertEquals(listOf(1, 7, 2), viewModel.queue.value.map { it.id })

        rule.onNodeWithText("Remove from this playlist").performClick()
        assertTrue(removed)
        assertFalse(LocalPlaylistPref.isSongInPlaylist(context, "local_pl_2", 7, "t3"))

        rule.onNodeWithText("Add to Liked Songs").performClick()
        rule.waitUntil(5_000) { "t3" in savedTrackIds() }
        rule.onNodeWithText("Remove from Liked Songs").assertExists()

        // Downloading finishes asynchronously, so the test waits until the action turns into
        // "Remove download".
        rule.onNodeWithText("Download").performClick()
        rule.waitForText("Remove download")
        assertTrue(isDownloaded(context, "7"))
        rule.onNodeWithText("Remove download").performClick()
        assertFalse(isDownloaded(context, "7"))

        rule.onNodeWithText("Go to album").performClick()
        // The album route is built from albumRoute, so only its prefix is compared.
        assertTrue(route()!!.startsWith(Routes.Album.route))

        rule.onNodeWithText("Share").performClick()
        // Share starts a chooser activity. The shared text sits in the intent carried as its
        // EXTRA_INTENT.
        val chooser = shadowOf(context as Application).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Low Tide"))
        // Only four of the actions clicked so far dismissed the sheet.
        assertEquals(4, dismissed)

        rule.onNodeWithText("Add to playlist").performClick()
        // "Add to playlist" opens the Saved in sheet.
        rule.onNodeWithText("Saved in").assertExists()
    }

    @Test
    fun aSheetOpenedAgainDuringADownloadShowsItsEnd() {
        // The latch holds the server's reply until the test releases it.
        val release = CountDownLatch(1)
        // The handler blocks on the latch, then answers with 2048 bytes of audio/mpeg.
        val stream = startServer(0, "/song" to { exchange -> release.await(); exchange.respond(200, "audio/mpeg", ByteArray(2048)) })
        // Points the song at the local server, so the download reads from it.
        val direct = song.copy(id = 8, url = "${stream.localUrl}/song")
        var sheet by mutableIntStateOf(0)
        rule.setContentWith(PlayerViewModel(CurrentSongState())) {
            // Changing sheet makes key() throw away the first sheet and compose a new one with
            // fresh state.
            key(sheet) { SongOptionsSheet(direct, rememberNavController(), context) {} }
        }
        rule.onNodeWithText("Download").performClick()
        // Dismissed and opened again while the download runs: the download calls back to the first sheet alone.
        sheet++
        rule.onNodeWithText("Downloading").assertExists()
        // Releasing the latch lets the held response finish the download.
        release.countDown()
        rule.waitForText("Remove download")
        assertTrue(isDownloaded(context, "8"))
        // Stops the test's server without a grace delay.
        stream.stop(0)
    }
}
