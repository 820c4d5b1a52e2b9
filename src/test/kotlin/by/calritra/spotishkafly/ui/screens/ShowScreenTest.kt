package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.ui.repository.AppRepository
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import by.calritra.spotishkafly.ui.viewmodel.ShowViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The podcast show screen over the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ShowScreenTest : SignedInScreenTest() {

    @Test
    fun anEpisodePlaysWithinTheShownList() {
        rule.setScreen(ShowViewModel(AppRepository(context), state), PlayerViewModel(state)) {
            ShowScreen(navController = it, showId = "sh1", showName = "")
        }
        // The show's title and its episodes load separately, so the test waits for each before
        // clicking.
        rule.waitForText("Quiet Hours")
        rule.waitForText("Quiet Hours: Lanterns")
        rule.onNodeWithText("Quiet Hours: Lanterns").performClick()
        // The queue holds the shown list in display order, and index 1 marks the clicked episode
        // as the second entry.
        assertEquals(listOf("Quiet Hours: Night Roads", "Quiet Hours: Lanterns"), state.queue.value.map { it.title })
        assertEquals(1, state.currentSongIndex.value)
    }

    @Test
    fun theSortIsKeptPerShow() {
        // Holding the id in state lets the test switch shows on the same composed screen and the
        // same ShowViewModel, which is what per-show sort memory needs.
        val showId = mutableStateOf("sh1")
        rule.setScreen(ShowViewModel(AppRepository(context), state), PlayerViewModel(state)) {
            ShowScreen(navController = it, showId = showId.value, showName = "Unknown show")
        }
        rule.waitForText("Quiet Hours: Lanterns")
        // Clicking the current sort label opens the sort choices, and the next click picks title
        // order.
        rule.onNodeWithText("Release date (newest first)").performClick()
        rule.onNodeWithText("Title (A to Z)").performClick()
        rule.waitForText("Title (A to Z)")
        // An unknown show keeps the default sort and shows the name it was opened with.
        showId.value = "sh9"
        rule.waitForText("Unknown show")
        rule.onNodeWithText("Release date (newest first)").assertExists()
        rule.onNodeWithText("Quiet Hours: Lanterns").assertDoesNotExist()
        showId.value = "sh1"
        rule.waitForText("Quiet Hours: Lanterns")
        rule.onNodeWithText("Title (A to Z)").assertExists()
        // Under Title (A to Z), "Quiet Hours: Lanterns" sorts before "Quiet Hours: Night Roads"
        // ("L" before "N"), so the clicked episode lands at index 0.
        rule.onNodeWithText("Quiet Hours: Lanterns").performClick()
        assertEquals(0, state.currentSongIndex.value)
    }
}
