/*
 * Reacts to emitted queue indexes, but only an index that arrives after a user drag starts
 * playback of that queue entry and refreshes its liked flag. The drag flag is set elsewhere and
 * consumed here.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

import kotlinx.coroutines.flow.FlowCollector

class QueueIndexCollector(
    private val playerViewModel: PlayerViewModel,
    private val context: Context,
    private val wasUserDraggedState: MutableState<Boolean>,
    private val isLiked: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        // An index emitted without a preceding drag is ignored and leaves playback unchanged.
        if (wasUserDraggedState.value) {
            // The flag is cleared before any other check, so a drag that settles on the current
            // song still uses it up.
            wasUserDraggedState.value = false
            val queue = playerViewModel.queue.value
            val currentId = playerViewModel.currentSongId.value
            // If the current song is absent from the queue, the current index falls back to 0. For
            // example, in a 4-song queue with the id missing, index 0 is skipped as unchanged,
            // while index 2 plays entry 2.
            val currentIdx = queue.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
            if (index != currentIdx) {
                // An out-of-range index, such as 5 in a 5-song queue, is dropped.
                if (index in queue.indices) {
                    playerViewModel.playSongAt(queue, index, context)
                    (queue.getOrNull(index))?.let { song ->
                        isLiked.value = isSongLiked(context, song.id.toString())
                    }
                }
            }
        }
    }
}
