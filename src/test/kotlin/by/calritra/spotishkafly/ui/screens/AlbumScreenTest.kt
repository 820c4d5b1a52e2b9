/*
 * Drives the album screen for Night Roads by Nova Lane through Compose tests under Robolectric.
 * The tests check three things: tapping a row after re-sorting plays the list in its shown order,
 * a right swipe queues a song, and when signed out only the songs of the saved offline copy that
 * were also downloaded appear. Each test mounts the screen through showAlbum and then reads the
 * inherited CurrentSongState to see what the clicks did.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.AlbumViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The album screen over the stand-in: the page is tall enough for every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AlbumScreenTest : SignedInScreenTest() {

    /**
     * Both view models get the same state, so a tap handled by the album view model shows up in
     * the queue and current-song flows the assertions read.
     */
    private fun showAlbum() = rule.setScreen(AlbumViewModel(AppRepository(context), state), PlayerViewModel(state)) {
        AlbumScreen(navController = it, album = "Night Roads", artist = "Nova Lane")
    }

    @Test
    fun sortedByTitleARowPlaysTheSortedList() {
        showAlbum()
        // Waits for the tracks to load; the sort menu and rows are touched only after that.
        rule.waitForText("Low Tide")
        rule.onNodeWithText("Track order (first to last)").performClick()
        rule.onNodeWithText("Title (A to Z)").performClick()
        rule.onNodeWithText("Static Hearts").performClick()
        // Title order is Low Tide, Midnight Drive, Static Hearts, so the tapped Static Hearts
        // plays at queue index 2, not at its album position.
        assertEquals(listOf("Low Tide", "Midnight Drive", "Static Hearts"), state.queue.value.map { it.title })
        assertEquals(2, state.currentSongIndex.value)
        assertEquals("Static Hearts", state.currentSongTitle.value)
    }

    @Test
    fun aSwipeQueuesTheSongNext() {
        showAlbum()
        rule.waitForText("Low Tide")
        rule.onNodeWithText("Low Tide").performTouchInput { swipeRight() }
        rule.waitForIdle()
        // Nothing was playing before, so the swiped song is the only queue entry.
        assertEquals(listOf("Low Tide"), state.queue.value.map { it.title })
    }

    @Test
    fun withoutSignInTheOfflineCopysDownloadedSongsShow() {
        // An empty cookie signs the session out, so the screen must build the album from saved
        // preferences.
        SpotifySession.setSpDc(context, "")
        val kept = SongsModel(2, "Static Hearts", "Night Roads", "Nova Lane", "", "")
        // The saved copy lists two songs, but only Static Hearts is recorded as downloaded below.
        OfflineCollectionsPref.saveCollection(context, "album:Night Roads|Nova Lane", "Night Roads", "", "Nova Lane", false,
            listOf(SongsModel(1, "Midnight Drive", "Night Roads", "Nova Lane", "", ""), kept))
        addDownloadedSong(context, kept)
        showAlbum()
        rule.waitForText("Static Hearts")
        // Midnight Drive is in the saved copy but was never downloaded, so it must not be shown.
        rule.onNodeWithText("Midnight Drive").assertDoesNotExist()
    }
}
