/*
 * Drives the playlist screen in Compose UI tests on Robolectric, using the `rule` and `state`
 * inherited from SignedInScreenTest. Each test composes the screen through showPlaylist, which
 * builds fresh view models over that shared state. It then waits for text that loads
 * asynchronously. Finally it checks the player's queue or the stored local playlist, not only what
 * is on screen.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlaylistViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The playlist screen over the stand-in, which serves two songs a page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PlaylistScreenTest : SignedInScreenTest() {

    /**
     * Both view models get the same `state`, so whatever the screen starts playing can be read
     * back from state.queue. setScreen puts them in the store owner that the screen's view-model
     * lookups use.
     */
    private fun showPlaylist(id: String, name: String) = rule.setScreen(PlaylistViewModel(AppRepository(context), state), PlayerViewModel(state)) {
        PlaylistScreen(navController = it, playlistId = id, playlistName = name)
    }

    @Test
    fun aSongFromTheLastPageIsFoundAndPlaysAsTheSearchedList() {
        // The screen opens with an empty name, so "Road Trip" can only come from the loaded
        // playlist.
        showPlaylist("pl2", "")
        rule.waitForText("Road Trip")
        rule.onNodeWithText("Test Listener").assertExists()
        // The search below runs only once this title, from a later page, has loaded. Otherwise the
        // filter could pass before the song is in the list.
        rule.waitForText("Midnight Drive (Live)")
        // The screen's only text field is the search box. Typing "live" must hide "Lanterns",
        // which does not match.
        rule.onNode(hasSetTextAction()).performTextInput("live")
        rule.onNodeWithText("Lanterns").assertDoesNotExist()
        rule.onNodeWithText("Midnight Drive (Live)").performClick()
        // Clicking a filtered result queues just the filtered list: one song, not the whole
        // playlist. The album the player reports is the playlist's title.
        assertEquals(listOf("Midnight Drive (Live)"), state.queue.value.map { it.title })
        assertEquals("Road Trip", state.currentSongAlbum.value)
    }

    @Test
    fun theOptionsSheetRemovesASongFromALocalPlaylist() {
        val songs = listOf(SongsModel(1, "Kept", "", "Nova Lane", "", ""), SongsModel(2, "Removed", "", "Nova Lane", "", ""))
        // The playlist is saved before composing, so the screen reads it from preferences on first
        // load.
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_1", "Mine", "", songs, 0L))
        showPlaylist("local_pl_1", "Mine")
        rule.waitForText("Removed")
        // A long press opens the song's options sheet.
        rule.onNodeWithText("Removed").performTouchInput { longClick() }
        rule.onNodeWithText("Remove from this playlist").performClick()
        // The removal shows up only after a later recomposition, so the test polls for up to 5
        // seconds until no node reads "Removed".
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Removed").fetchSemanticsNodes().isEmpty() }
        // Checks that the removal was persisted to preferences, leaving only "Kept".
        assertEquals(listOf("Kept"), LocalPlaylistPref.getLocalPlaylist(context, "local_pl_1")!!.songs.map { it.title })
    }

    @Test
    fun anUnknownPlaylistShowsTheError() {
        showPlaylist("nope", "Lost")
        // The error quotes the unknown id, and the name the screen was opened with stays shown as
        // its title.
        rule.waitForText("Non existing id: 'nope'")
        rule.onNodeWithText("Lost").assertExists()
    }
}
