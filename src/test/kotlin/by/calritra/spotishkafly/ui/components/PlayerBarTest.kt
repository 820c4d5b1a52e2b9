/*
 * Drives the mini player, the bottom navigation bar, the swipe-to-play-next wrapper and the
 * liked-songs screen through a Compose rule on a 411 by 1000 dp screen. Each test builds a
 * PlayerViewModel over a new CurrentSongState, usually holding a two-song queue with the first
 * song current. setContentWith hands that view model to the composables as the one they request.
 * Tests that like or unlike a song sign in first, then poll the Spotify saved tracks until the
 * sync shows the change. Taps and swipes go through the semantics tree, and assertions read the
 * view model's state flows and the liked-song store.
 */
package by.calritra.spotishkafly.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.ui.screens.ComposeHostActivity
import by.calritra.spotishkafly.ui.screens.ReleaseSongPlayer
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.AlbumViewModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.navigation.MainBottomNavigation
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import noxid.fox.sckit.VMPPBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mini-player, the bottom bar, the swipe-to-play-next row and the liked-songs page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class PlayerBarTest : WithSpotifyStandIn() {

    /**
     * Order 0 makes the host activity the outermost rule, so it exists before the compose rule
     * sets content.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * The highest order puts ReleaseSongPlayer innermost, closest to each test body.
     */
    @get:Rule(order = 2) val release = ReleaseSongPlayer()

    /**
     * The sixth argument is read back below as url; here it equals the Spotify track id.
     */
    private val first = SongsModel(1, "Midnight Drive", "Night Roads", "Nova Lane", "", "t1", spotifyTrackId = "t1")
    private val second = SongsModel(4, "Paper Moon", "Paper Moon", "Harbor Lights", "", "t4", spotifyTrackId = "t4")

    /**
     * Queues both songs and makes the first one current, with its id and album.
     */
    private fun playerWithQueue() = PlayerViewModel(CurrentSongState()).apply {
        updateQueue(listOf(first, second))
        updateSongState("", first.title, first.singer, false, first.id, 0, first.album)
    }

    @Test
    fun miniPlayerPlaysPausesLikesAndSkips() {
        signIn()
        val viewModel = playerWithQueue().apply { setPlaying(true) }
        // Gives the play button a song to resolve while no player has anything loaded.
        SongPlayer.setRestorePoint(first.url, 0)
        rule.setContentWith(viewModel) { MiniPlayer(rememberNavController()) }
        rule.onNodeWithText("Midnight Drive").assertExists()
        // The play/pause button is the last node with an empty content description. Because
        // playing was set true, the first click pauses.
        rule.onAllNodesWithContentDescription("").onLast().performClick()
        assertFalse(viewModel.currentSongPlayingState.value)
        // Play with nothing loaded yet resolves the restored song.
        rule.onAllNodesWithContentDescription("").onLast().performClick()
        assertEquals(first.url, SongPlayer.currentRequest)

        // Clicking the like button stores the like locally at once. The Spotify save arrives
        // later, so the next line polls for t1.
        rule.onNodeWithContentDescription(VMPPBridge.decryptString(28310)).performClick()
        assertTrue(isSongLiked(context, "1"))
        rule.waitUntil(5_000) { "t1" in savedTrackIds() }
        // Liked now: the tick opens the Saved-in sheet.
        rule.onNodeWithContentDescription(VMPPBridge.decryptString(28284)).performClick()
        rule.onNodeWithText("Saved in").assertExists()
    }

    @Test
    fun miniPlayerDragLeftSkipsToTheNextSong() {
        val viewModel = playerWithQueue()
        rule.setContentWith(viewModel) { MiniPlayer(rememberNavController()) }
        // A 400 px drag to the left from the title's centre.
        rule.onNodeWithText("Midnight Drive").performTouchInput { swipe(center, center - Offset(400f, 0f)) }
        rule.waitForIdle()
        // The drag advances the queue to the second song, id 4.
        assertEquals(second.id, viewModel.currentSongId.value)
        rule.onNodeWithText("Paper Moon").assertExists()
    }

    @Test
    fun bottomBarTabsAndReselect() {
        var reselected = 0
        lateinit var controller: NavHostController
        rule.setContentWith(playerWithQueue()) {
            controller = rememberNavController()
            NavHost(controller, Routes.Home.route) {
                // The "nested" route gives the test a screen below a tab's root to navigate to.
                for (route in listOf(Routes.Home.route, Routes.Search.route, Routes.Library.route, "nested")) composable(route) {}
            }
            // The trailing lambda counts reselections of the current tab.
            MainBottomNavigation(controller, mutableStateOf(true), mutableStateOf(true)) { reselected++ }
        }
        fun route() = controller.currentDestination?.route
        rule.onNodeWithText("Search").performClick()
        // Navigation runs inside runOnIdle so the tab change has settled before the nested screen
        // is pushed.
        rule.runOnIdle { assertEquals(Routes.Search.route, route()); controller.navigate("nested") }
        // From a nested screen the selected tab pops back to its root.
        rule.onNodeWithText("Search").performClick()
        rule.runOnIdle { assertEquals(Routes.Search.route, route()); assertEquals(0, reselected) }
        // At the root, Search reselected calls back.
        rule.onNodeWithText("Search").performClick()
        rule.runOnIdle { assertEquals(1, reselected) }
        rule.onNodeWithText("Your Library").performClick()
        rule.runOnIdle { assertEquals(Routes.Library.route, route()) }
    }

    @Test
    fun swipeRowPlaysNextOnEverySwipe() {
        var swipes = 0
        // Each completed swipe increments the counter through the callback.
        rule.setContent { SwipeToPlayNextWrapper({ swipes++ }) { BasicText("Row", Modifier.fillMaxWidth()) } }
        // A quick flick fires without the row's target ever leaving Settled; the swipe after it fires too.
        for (flick in listOf(false, false, true, false)) {
            rule.onNodeWithText("Row").performTouchInput {
                if (flick) swipe(centerLeft, centerLeft + Offset(100f, 0f), 30) else swipeRight()
            }
            rule.waitForIdle()
        }
        assertEquals(4, swipes)
    }

    @Test
    fun likedPageWithoutALikedSongsAlbumPlaysQueuesAndUnlikes() {
        signIn()
        // Only songs 1 and 4 are liked. Lanterns (id 5) is passed to the screen but must not
        // appear.
        addLikedSongId(context, "1")
        addLikedSongId(context, "4")
        val state = CurrentSongState()
        val player = PlayerViewModel(state)
        val lanterns = SongsModel(5, "Lanterns", "Paper Moon", "Harbor Lights", "", "t5", spotifyTrackId = "t5")
        rule.setContentWith(AlbumViewModel(AppRepository(context), state), player) {
            // The first list is empty, which is the case the test name describes: no liked-songs
            // album.
            LikedSongsScreen(emptyList(), listOf(first, second, lanterns), rememberNavController())
        }
        // The count covers the liked songs only, so it reads "2 songs".
        rule.onNodeWithText("2 songs").assertExists()
        rule.onNodeWithText("Lanterns").assertDoesNotExist()
        rule.onNodeWithText("Paper Moon").performClick()
        // Tapping a song queues the liked list in screen order and makes the tapped song current.
        assertEquals(listOf(1, 4), player.queue.value.map { it.id })
        assertEquals(4, player.currentSongId.value)
        // A 500 px right swipe on Midnight Drive plays it next, so the queue [1, 4] with 4 current
        // becomes [4, 1].
        rule.onNodeWithText("Midnight Drive").performTouchInput { swipe(center, center + Offset(500f, 0f)) }
        rule.runOnIdle { assertEquals(listOf(4, 1), player.queue.value.map { it.id }) }

        // Index 0 is Midnight Drive's button, as the checks on song 1 and t1 show.
        rule.onAllNodesWithContentDescription("Like song")[0].performClick()
        assertFalse(isSongLiked(context, "1"))
        // Unliking removes t1 from the Spotify saved tracks only after the sync, hence the wait;
        // the row then leaves the page.
        rule.waitUntil(5_000) { "t1" !in savedTrackIds() }
        rule.onNodeWithText("Midnight Drive").assertDoesNotExist()
    }
}
