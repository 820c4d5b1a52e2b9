/*
 * Turns a swipe-to-dismiss state change into removing one song from the player queue.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBoxValue
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

@ExperimentalMaterial3Api
internal class DismissStateChangeHandler(private val playerViewModel: PlayerViewModel, private val song: SongsModel) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        // A swipe in either direction removes the song and confirms the dismiss, while Settled
        // returns false so the row stays.
        if (value != SwipeToDismissBoxValue.Settled) { playerViewModel.removeFromQueue(song); return true }
        return false
    }
}
