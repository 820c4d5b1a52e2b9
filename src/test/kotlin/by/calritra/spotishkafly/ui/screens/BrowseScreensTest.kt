/*
 * Exercises the Home, Search, Category and Library screens in Compose tests under Robolectric.
 * Before each test the session is signed in with KNOWN_SP_DC and Api.HomeCache is cleared. The
 * rules run in their stated order: the host activity is registered, the Android compose rule
 * starts it, and ReleaseSongPlayer releases playback afterwards. Each test mounts one screen with
 * setScreen, passing just the routes it expects to reach and capturing the NavHostController. It
 * then clicks through the UI and checks the resulting destination, queue, current song or saved
 * playlists.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.navigation.artistRoute
import by.calritra.spotishkafly.ui.navigation.playlistRoute
import by.calritra.spotishkafly.ui.viewmodel.CategoryViewModel
import by.calritra.spotishkafly.ui.viewmodel.HomeViewModel
import by.calritra.spotishkafly.ui.viewmodel.LibraryViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, Search, Category and Library over the stand-in, signed in as its known account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BrowseScreensTest : WithSpotifyStandIn() {

    /**
     * Order 0 makes ComponentActivity known to the package manager before the compose rule at
     * order 1 launches it.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule(order = 2) val release = ReleaseSongPlayer()

    private lateinit var navController: NavHostController

    @Before
    fun signIn() {
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
        // Clearing the home cache keeps a feed loaded by an earlier test from being shown here.
        Api.HomeCache.clear()
    }

    /**
     * Labels are read from resources, so assertions follow the app's text rather than hard-coded
     * copies.
     */
    private fun text(id: Int) = context.getString(id)

    /**
     * Yields the route string the destination was registered with, or null before any destination
     * is set; tests compare it with the same string they passed in routes.
     */
    private fun route() = navController.currentDestination?.route

    @Test
    fun homeShowsTheFeedAndOpensAnEntry() {
        compose.setScreen(HomeViewModel(context), PlayerViewModel(CurrentSongState()), routes = listOf(playlistRoute("pl2", "Road Trip")),
            onController = { navController = it }) { HomeScreen(it) }
        // Three separate feed entries are awaited in turn before one is tapped.
        compose.waitForText("Night Roads Live")
        compose.waitForText("Low Tide")
        compose.waitForText("Road Trip")
        compose.onNodeWithText("Road Trip").performClick()
        assertEquals(playlistRoute("pl2", "Road Trip"), route())
    }

    @Test
    fun homeShowsTheSavedShowsTheirEpisodesAndAudiobooksAndPlaysAnEpisode() {
        // Kept in a local so the test can read the queue that the episode tap builds.
        val state = CurrentSongState()
        compose.setScreen(HomeViewModel(context), PlayerViewModel(state), routes = listOf(showRoute("sh1", "Quiet Hours")),
            onController = { navController = it }) { HomeScreen(it) }
        // Each section title is awaited separately rather than assumed to appear together.
        for (shown in listOf(R.string.podcasts_shows_title, R.string.recent_episodes_title, R.string.audiobooks_stories_title)) {
            compose.waitForText(text(shown))
        }
        compose.onNodeWithText("Harbor Radio").assertExists()
        compose.onNodeWithText("The Lighthouse Keeper").assertExists()
        compose.onNodeWithText("Ada Marsh").assertExists()
        compose.onNodeWithText("Quiet Hours: Lanterns").performClick()
        // Tapping an episode queues both listed episodes, and the tapped one sits at index 1.
        assertEquals(listOf("Quiet Hours: Night Roads", "Quiet Hours: Lanterns"), state.queue.value.map { it.title })
        val episode = state.queue.value[1]
        assertEquals(episode.id, state.currentSongId.value)
        // Polls for up to 15 seconds, letting compose settle on each check, until the player has
        // loaded the episode's url; this ties the tap to real loading, not just to the queue.
        compose.waitUntil(15_000) { compose.waitForIdle(); SongPlayer.loadedQuery == episode.url }
        // Several nodes show Quiet Hours; the first one is the entry that must open the show page.
        compose.onAllNodesWithText("Quiet Hours")[0].performClick()
        assertEquals(showRoute("sh1", "Quiet Hours"), route())
    }

    @Test
    fun blankSearchShowsTilesThatOpenTheirCategory() {
        // Registered as a pattern, so the filled-in genre is read from the back stack arguments
        // below.
        val category = Routes.Category.route + "/{genre}?title={title}"
        compose.setScreen(PlayerViewModel(CurrentSongState()), routes = listOf(category), onController = { navController = it }) {
            SearchScreen(it, searchMode = 0)
        }
        compose.onNodeWithText(text(R.string.category_chill)).performClick()
        assertEquals(category, route())
        // The chill tile must pass the slug chill as the genre argument.
        assertEquals("chill", navController.currentBackStackEntry?.arguments?.getString("genre"))
    }

    @Test
    fun searchSaysWhenNothingMatchesThenPlaysASongAndOpensAnArtist() {
        val state = CurrentSongState()
        compose.setScreen(PlayerViewModel(state), routes = listOf(artistRoute("Nova Lane", "ar1")),
            onController = { navController = it }) { SearchScreen(it, searchMode = 0) }
        // The search field is found by its text-input action, and a query meant to match nothing
        // is typed.
        compose.onNode(hasSetTextAction()).performTextInput("qqqzz")
        compose.waitForText(text(R.string.search_no_matches))
        // Replacing the text rather than appending makes the new query just nova.
        compose.onNode(hasSetTextAction()).performTextReplacement("nova")
        compose.waitForText("Nova Lane")
        compose.onNodeWithText("Midnight Drive").performClick()
        // The tapped result becomes the current song through the shared state.
        assertEquals("Midnight Drive", state.currentSongTitle.value)
        compose.onNodeWithText("Nova Lane").performClick()
        assertEquals(artistRoute("Nova Lane", "ar1"), route())
    }

    @Test
    fun categoryListsItsPlaylistsThatOpen() {
        compose.setScreen(CategoryViewModel(context), routes = listOf(playlistRoute("pl3", "Chill Mornings")),
            onController = { navController = it }) { CategoryScreen(it, genreSlug = "chill", genreTitle = "Chill") }
        compose.waitForText("Chill Evenings")
        // The page waits for one playlist and then opens another, so the tap is made on a loaded
        // list.
        compose.onNodeWithText("Chill Mornings").performClick()
        assertEquals(playlistRoute("pl3", "Chill Mornings"), route())
    }

    @Test
    fun libraryFiltersCreatesAPlaylistAndOpensLikedSongs() {
        compose.setScreen(LibraryViewModel(context), routes = listOf(Routes.Liked.route), onController = { navController = it }) {
            LibraryScreen(it)
        }
        compose.waitForText("Road Trip")
        compose.waitForText("Harbor Lights")
        compose.onNodeWithText(text(R.string.library_filter_albums)).performClick()
        // Filtering to albums removes the playlist Road Trip, while the album Night Roads stays.
        compose.waitUntil { !compose.showsText("Road Trip") }
        compose.onNodeWithText("Night Roads").assertExists()
        // Clears the album filter before the create dialog is used.
        compose.onNodeWithText(text(R.string.library_clear_filters)).performClick()
        compose.onNodeWithContentDescription(text(R.string.library_create_playlist_title)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Gym")
        compose.onNodeWithText(text(R.string.library_create_playlist_button)).performClick()
        compose.waitForText("Gym")
        // Creating the playlist stores it locally, and it is the only local playlist saved.
        assertEquals(listOf("Gym"), LocalPlaylistPref.getLocalPlaylists(context).map { it.name })
        compose.onNodeWithText(text(R.string.library_liked_songs)).performClick()
        assertEquals(Routes.Liked.route, route())
    }

    @Test
    fun libraryGridOpensAFollowedArtist() {
        compose.setScreen(LibraryViewModel(context), routes = listOf(artistRoute("Mira Sol", "ar3")), onController = { navController = it }) {
            LibraryScreen(it)
        }
        // Switches to grid layout before looking for the followed artist, so it is a grid tile
        // that gets clicked.
        compose.onNodeWithContentDescription(text(R.string.library_show_as_grid)).performClick()
        compose.waitForText("Mira Sol")
        compose.onNodeWithText("Mira Sol").performClick()
        assertEquals(artistRoute("Mira Sol", "ar3"), route())
    }
}
