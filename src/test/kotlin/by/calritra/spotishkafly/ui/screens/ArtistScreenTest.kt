/*
 * Checks the artist page and the artist-releases page in Compose tests under Robolectric. The
 * artist page for ar1 lists its top song and releases, plays a tapped song and navigates to the
 * releases route. The releases page for ar2 shows its singles group and opens an album. Each test
 * registers only the route it expects to reach with setScreen, captures the NavHostController
 * through onController, and compares that controller's current destination with the same route
 * string.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.navigation.artistReleasesRoute
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.ArtistViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The artist and artist-releases screens over the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ArtistScreenTest : SignedInScreenTest() {
    /**
     * Assigned by setScreen's onController callback before any navigation assertion reads it.
     */
    private lateinit var navController: NavHostController

    @Test
    fun theOverviewShowsAndLeadsToTheReleases() {
        rule.setScreen(ArtistViewModel(AppRepository(context), state), PlayerViewModel(state),
            routes = listOf(artistReleasesRoute("ar1")), onController = { navController = it }) {
            ArtistScreen(navController = it, artistId = "ar1", artistName = "Nova Lane")
        }
        rule.waitForText("Low Tide")
        for (text in listOf("Night Roads", "Summer Tapes", "This Is Nova Lane", "Harbor Lights")) rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("Low Tide").performClick()
        // The tap goes through the shared state, so the tapped song must head the queue.
        assertEquals("Low Tide", state.queue.value.first().title)
        rule.onNodeWithText("Albums").performClick()
        // runOnIdle reads the destination only after the click's navigation has been applied.
        rule.runOnIdle { assertEquals(artistReleasesRoute("ar1"), navController.currentDestination?.route) }
    }

    @Test
    fun aReleaseOpensItsAlbum() {
        rule.setScreen(ArtistViewModel(AppRepository(context), state),
            routes = listOf(albumRoute("Paper Moon", "Harbor Lights")), onController = { navController = it }) {
            ArtistReleasesScreen(navController = it, artistId = "ar2")
        }
        rule.waitForText("Summer Tapes")
        rule.onNodeWithText("Singles and EPs").assertExists()
        rule.onNodeWithText("Paper Moon").performClick()
        // albumRoute builds the route from album title and artist name, so the expected value is
        // made the same way as the one registered above.
        rule.runOnIdle { assertEquals(albumRoute("Paper Moon", "Harbor Lights"), navController.currentDestination?.route) }
    }
}
