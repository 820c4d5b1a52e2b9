/*
 * Draws one queue row that plays its song on tap and reorders the queue with a long-press drag. A
 * tap finds the song's position in the current queue, passes the song's details to the player view
 * model, starts playback and leaves the screen. A drag writes the dragging song id and offset into
 * states the caller owns, with -1 as the id when nothing is dragged. It asks the view model to
 * move the song one step each time the offset passes half a row.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.NavController
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

internal class QueueRowContent(private val song: SongsModel, private val queueState: State<List<SongsModel>>, private val playerViewModel: PlayerViewModel, private val context: Context, private val navController: NavController, private val rowHeightPx: Float, private val upIdx: Int, private val upcoming: List<SongsModel>, private val draggingIdState: MutableIntState, private val dragOffsetState: MutableFloatState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Keyed on the queue state object rather than its list, so a tap reads queueState.value at
        // that moment and sees the latest order.
        val onClick: () -> Unit = remember(queueState, song, playerViewModel, context, navController) {
            {
                // position of this song in the whole queue, -1 if absent
                val list = queueState.value
                val iterator = list.iterator(); var i = 0
                while (true) { if (!iterator.hasNext()) { i = -1; break }; if (iterator.next().id == song.id) break; i++ }
                // A song missing from the queue is reported at index 0 rather than -1.
                playerViewModel.updateSongState(song.coverUri, song.title, song.singer, true, song.id, i.coerceAtLeast(0), song.album)
                // Playback starts before navigateUp pops this screen.
                SongPlayer.playSong(song.url, context, "song/${song.id}"); navController.navigateUp()
            }
        }
        val handler: PointerInputEventHandler = remember(song, queueState, rowHeightPx, upIdx, upcoming, playerViewModel) {
            PointerInputEventHandler {
                // Example with rowHeightPx 100: an offset of 60 passes the 50 threshold, so the
                // song moves one place down and the offset becomes -40, which keeps the row under
                // the finger. The bounds check uses upIdx and upcoming from composition, while the
                // move uses the song's index in the whole queue.
                detectDragGesturesAfterLongPress(
                    onDragStart = { draggingIdState.intValue = song.id; dragOffsetState.floatValue = 0f },
                    onDragEnd = { draggingIdState.intValue = -1; dragOffsetState.floatValue = 0f },
                    onDragCancel = { draggingIdState.intValue = -1; dragOffsetState.floatValue = 0f },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffsetState.floatValue = dragOffsetState.floatValue + dragAmount.y
                        // position of this song in the whole queue, -1 if absent
                        val list = queueState.value
                        val iterator = list.iterator(); var i = 0
                        while (true) { if (!iterator.hasNext()) { i = -1; break }; if (iterator.next().id == song.id) break; i++ }
                        // swap with a neighbour once dragged past half a row
                        if (dragOffsetState.floatValue > rowHeightPx / 2f && upIdx < upcoming.size - 1) { playerViewModel.moveQueueItem(i, i + 1); dragOffsetState.floatValue = dragOffsetState.floatValue - rowHeightPx }
                        else if (dragOffsetState.floatValue < -rowHeightPx / 2f && upIdx > 0) { playerViewModel.moveQueueItem(i, i - 1); dragOffsetState.floatValue = dragOffsetState.floatValue + rowHeightPx }
                    }
                )
            }
        }
        // The gesture detector restarts when the song id or the remembered handler changes.
        QueueRow(song, false, onClick, Modifier.pointerInput(song.id, handler))
    }
}
