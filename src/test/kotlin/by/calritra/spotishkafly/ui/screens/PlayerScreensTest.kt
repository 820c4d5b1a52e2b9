/*
 * Tests the player, queue, liked songs, downloads, history and local files screens with Compose
 * under Robolectric. A lyrics server is started once for the class, and its URL is set as both the
 * lyrics and the translate API property. For each test, ComposeHostActivity and the Android
 * compose rule host the screen, dropLeftPlayer forgets a player from another class, and
 * ReleaseSongPlayer releases this test's playback. Every screen shares one PlayerViewModel over
 * one CurrentSongState set to repeat one, and most songs come from playlist pl2 fetched through
 * Api. Row order is checked by comparing the y positions of text nodes.
 */
package by.calritra.spotishkafly.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.data
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.TranslationCachePref
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.addToHistory
import by.calritra.spotishkafly.data.preferences.getAlternativeStream
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.getLocalSongs
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.AlbumViewModel
import by.calritra.spotishkafly.ui.viewmodel.AlternativeSearchViewModel
import by.calritra.spotishkafly.ui.viewmodel.LikedSongsViewModel
import by.calritra.spotishkafly.ui.viewmodel.LyricsViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.lyrics.LyricsStandIn

/** The player, queue, liked songs, downloads, history and local files screens on songs from the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest : WithSpotifyStandIn() {

    companion object {
        /**
         * Set in startLyrics before any test runs and stopped once after the last one.
         */
        private lateinit var lyrics: LyricsStandIn

        @BeforeClass @JvmStatic
        fun startLyrics() {
            lyrics = LyricsStandIn()
            val url = lyrics.start()
            // Both properties point at the one server just started.
            System.setProperty("lyrics.api.url", url)
            System.setProperty("translate.api.url", url)
        }

        @AfterClass @JvmStatic
        fun stopLyrics() = lyrics.stop()
    }

    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Read on each use, since Robolectric gives each test its own application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val state = CurrentSongState()
    private val player = PlayerViewModel(state).also {
        // Repeat one: a song that ends starts again rather than moving the queue on under a test.
        state.cycleRepeatMode()
        // Two cycles from the starting mode are what reach repeat one here.
        state.cycleRepeatMode()
    }

    /** A player another test class left belongs to that test's application: dropped, not released. */
    @Before
    fun dropLeftPlayer() {
        SongPlayer.player = null
    }

    /** Playback started here ends with the test. */
    @get:Rule(order = 2)
    val release = ReleaseSongPlayer()

    /** Songs of the stand-in's playlist pl2: Midnight Drive, Paper Moon, Static Hearts, Lanterns, Midnight Drive (Live). */
    private fun catalogSongs(): List<SongsModel> {
        // Sets the session cookie before the request so the playlist is fetched signed in.
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
        // data() unwraps the response into the song list.
        return Api(context).getPlaylistSongs("pl2").data()
    }

    /**
     * Every screen gets the shared player view model plus any extra view models passed in.
     */
    private fun show(vararg viewModels: ViewModel, screen: @Composable (NavController) -> Unit) =
        compose.setScreen(player, *viewModels) { screen(it) }

    /** Where the row showing [text] starts, on screen or not. */
    private fun top(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().fetchSemanticsNode().positionInRoot.y

    private fun showPlayer(index: Int): List<SongsModel> {
        val songs = catalogSongs()
        // Playback is set up before the screen is shown, so the player opens on the song at index.
        state.playSongAt(songs, index, context)
        show(LyricsViewModel(context), AlternativeSearchViewModel(context)) { PlayerScreen(it) }
        return songs
    }

    @Test
    fun playerShowsAndControlsThePlayingSong() {
        val songs = showPlayer(0)
        // Song 0 is Midnight Drive from Night Roads, which the player shows.
        compose.waitForText("Night Roads")
        compose.onNodeWithText("Nova Lane").assertExists()
        // This class has no tall-screen qualifier, so each control is scrolled into view before it
        // is clicked.
        compose.onNodeWithTag("next").performScrollTo().performClick()
        compose.waitForText("Paper Moon")
        // Next moves from index 0 to index 1, Paper Moon.
        assertEquals(songs[1].id, state.currentSongId.value)
        val playing = state.currentSongPlayingState.value
        compose.onNodeWithTag("playPause").performScrollTo().performClick()
        // Play/pause flips whatever state playback was in, so the result is compared with the
        // captured value rather than a fixed one.
        assertEquals(!playing, state.currentSongPlayingState.value)
        compose.onNodeWithContentDescription("Add to Liked Songs").performScrollTo().performClick()
        // The like is stored under the song id as a string.
        assertTrue(isSongLiked(context, songs[1].id.toString()))
        compose.onNodeWithTag("previous").performScrollTo().performClick()
        compose.waitForText("Midnight Drive")
    }

    @Test
    fun logBoxShowsTheResolutionAndCopiesIt() {
        showPlayer(0)
        // Added straight to the log list so the dialog has a known line to show and copy.
        SongPlayer.resolutionLogs.add("\u2713 Test line")
        compose.onNodeWithContentDescription("Resolution trace log").performScrollTo().performClick()
        compose.waitForText("\u2713 Test line")
        compose.onNodeWithText("Copy logs").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("\u2713 Test line"))
        compose.onNodeWithText("Close").performClick()
        // The dialog counts as closed once no Copy logs node is left.
        compose.waitUntil { compose.onAllNodesWithText("Copy logs").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun lyricsSeekOnATapAndTheirTranslationIsCached() {
        // Its stream straight from the stand-in, so the song loads without a search.
        val songs = catalogSongs().take(1).map { it.copy(url = "${standIn.baseUrl}/videoplayback?id=v${it.spotifyTrackId}&mime=audio%2Fwav") }
        // Only the first song is queued, with its url pointing at a WAV served by
        // WithSpotifyStandIn's server.
        state.playSongAt(songs, 0, context)
        show(LyricsViewModel(context), AlternativeSearchViewModel(context)) { PlayerScreen(it) }
        // Waits up to 10 seconds for the player to hold a media item before the controls are used.
        compose.waitUntil(10_000) { SongPlayer.player?.currentMediaItem != null }
        compose.onNodeWithTag("playPause").performScrollTo().performClick()
        compose.onNodeWithText("Lyrics").performScrollTo().performClick()
        compose.waitForText("Nobody waiting at home")
        compose.onNodeWithText("Nobody waiting at home").performClick()
        // Tapping a lyric line seeks to its time; the check accepts 12.5 to 13 seconds because
        // playback can move on after the seek.
        compose.waitUntil { SongPlayer.getCurrentPosition() in 12_500L..13_000L }
        compose.onNodeWithText("Translate").performClick()
        // The language list is filtered by a partial name before Spanish is picked.
        compose.onNodeWithText("Search languages").performTextInput("Spani")
        compose.onNodeWithText("Spanish").performClick()
        compose.waitForText("Nadie esperando en casa")
        // The translation is cached under the track id and language code; the first cached line is
        // checked in storage, not on screen.
        assertEquals("Faros en la carretera vacía", TranslationCachePref.get(context, "${songs[0].spotifyTrackId}|es")!![0].text)
    }

    @Test
    fun alternativeStreamIsSetFromALinkAndCleared() {
        val song = showPlayer(0)[0]
        compose.onNodeWithText("Alternative stream").performScrollTo().performClick()
        compose.onNodeWithTag("youtubeLink").performTextInput("https://www.youtube.com/watch?v=abcdefghijk")
        compose.onNodeWithText("Use YouTube").performScrollTo().performClick()
        // The 11-character id after v= is saved against the song's url.
        assertEquals("abcdefghijk", getAlternativeStream(context, song.url)!!.value)
        compose.onNodeWithText("Clear alternative").performScrollTo().performClick()
        assertNull(getAlternativeStream(context, song.url))
    }

    @Test
    fun anInvalidYouTubeLinkIsRefused() {
        val song = showPlayer(0)[0]
        compose.onNodeWithText("Alternative stream").performScrollTo().performClick()
        // A watch path with the right shape but on another host must be refused.
        compose.onNodeWithTag("youtubeLink").performTextInput("https://example.com/watch?v=abcdefghijk")
        compose.onNodeWithText("Use YouTube").performScrollTo().performClick()
        compose.onNodeWithText("Not a valid YouTube link").assertExists()
        // A refused link leaves no alternative saved.
        assertNull(getAlternativeStream(context, song.url))
    }

    @Test
    fun queueRemovesASwipedSongAndReordersADraggedOne() {
        val songs = catalogSongs()
        state.playSongAt(songs, 0, context)
        show { QueueScreen(it) }
        compose.onNodeWithText("Static Hearts").performTouchInput { swipeRight() }
        // Removing Static Hearts by swipe leaves four of the five songs.
        compose.waitUntil { state.queue.value.size == 4 }
        // Holding for 1 second starts a drag, and moving Paper Moon 48 dp down puts it one row
        // lower, after Lanterns.
        compose.onNodeWithText("Paper Moon").performTouchInput { down(center); advanceEventTime(1000); moveBy(Offset(0f, 48.dp.toPx())); up() }
        // After the removal the order was Midnight Drive, Paper Moon, Lanterns, Midnight Drive
        // (Live); the drag swaps the middle two.
        compose.waitUntil { state.queue.value.map { it.title } == listOf("Midnight Drive", "Lanterns", "Paper Moon", "Midnight Drive (Live)") }
    }

    @Test
    fun likedSongsShowTheLikedOnesOfTheSavedTracksInTheChosenOrder() {
        val repository = AppRepository(context)
        val saved = catalogSongs()
        // Only the first two playlist songs, Midnight Drive and Paper Moon, are marked liked.
        saved.take(2).forEach { addLikedSongId(context, it.id.toString()) }
        show(LikedSongsViewModel(repository), AlbumViewModel(repository, state)) { LikedSongsScreen(it) }
        compose.waitForText("Paper Moon")
        compose.onNodeWithText("Date added (newest first)").performClick()
        compose.onNodeWithText("Title (A to Z)").performClick()
        // In title order Midnight Drive by Nova Lane comes before Paper Moon by Harbor Lights, so
        // the Nova Lane row ends up above.
        compose.waitUntil { top("Nova Lane") < top("Harbor Lights") }
    }

    @Test
    fun downloadsSortAndClearAllAfterConfirming() {
        // The 5 ms pauses make each song's add time distinct, so Gamma is added last.
        listOf("Beta", "Alpha", "Gamma").forEachIndexed { i, title -> addDownloadedSong(context, SongsModel(i, title, "", "Artist $i", "", "q$i")); Thread.sleep(5) }
        show { DownloadsScreen(it) }
        // Sorted by added time, Gamma, the last added, appears above Alpha.
        assertTrue(top("Gamma") < top("Alpha"))
        compose.onNodeWithText("Sort by: Added").performClick()
        compose.onNodeWithText("Title (A to Z)").performClick()
        compose.waitUntil { top("Alpha") < top("Beta") && top("Beta") < top("Gamma") }
        compose.onNodeWithText("Clear all").performClick()
        // Clear all asks for confirmation; nothing is removed until Clear is pressed.
        compose.onNodeWithText("Clear").performClick()
        compose.waitForText("No downloaded songs yet")
        // The stored downloads are checked too, not just the empty screen.
        assertEquals(0, context.getDownloadedSongs().size)
    }

    @Test
    fun historyIsNewestFirstUntilAnotherOrderIsChosen() {
        addToHistory(context, SongsModel(1, "Zebra", "", "A", "", "q1"))
        // Yak is played after Zebra, so newest-first order puts Yak on top.
        addToHistory(context, SongsModel(2, "Yak", "", "B", "", "q2"))
        show { HistoryScreen(it) }
        assertTrue(top("Yak") < top("Zebra"))
        compose.onNodeWithText("Date played (newest first)").performClick()
        compose.onNodeWithText("Date played (oldest first)").performClick()
        // Oldest first reverses the two rows.
        compose.waitUntil { top("Zebra") < top("Yak") }
    }

    @Test
    fun localFilesAreImportedThenRemoved() {
        val uri = Uri.parse("content://media.test/audio/7")
        val source = DataSource.toDataSource(context, uri)
        // The retriever shadow answers for this uri with the given title and artist when the file
        // is imported.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Field Recording")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Me")
        show { LocalFilesScreen(navController = it) }
        // Add songs starts an activity for a result, which Robolectric records instead of opening.
        compose.onNodeWithText("Add songs").performClick()
        val activity = shadowOf(compose.activity as Activity)
        // Returns the uri to that recorded intent as if a file had been picked.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("Field Recording")
        // A long click removes the imported song.
        compose.onNodeWithText("Field Recording").performTouchInput { longClick() }
        compose.waitUntil { compose.onAllNodesWithText("Field Recording").fetchSemanticsNodes().isEmpty() }
        // The removal must empty local storage as well as the list.
        assertTrue(getLocalSongs(context).isEmpty())
    }
}
