/*
 * Renders one queue entry, looked up by index, as a swipe-to-dismiss box around a QueueRowContent
 * row. Swipe decisions go through a DismissStateChangeHandler for that song. The box's graphics
 * layer comes from a DragTranslationBlock built from isDragging and dragOffset. The same
 * draggingId and dragOffset states are also handed to QueueRowContent, so the row and its layer
 * read one shared drag state.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.navigation.NavController
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

/** One row of the queue list: a swipe-to-dismiss wrapper around a draggable song row. */
@OptIn(ExperimentalMaterial3Api::class)
class QueueItemContent(
    private val items: List<SongsModel>,
    private val playerViewModel: PlayerViewModel,
    private val draggingId: MutableIntState,
    private val dragOffset: MutableFloatState,
    private val queue: State<List<SongsModel>>,
    private val context: Context,
    private val navController: NavController,
    private val rowHeightPx: Float,
    private val upcoming: List<SongsModel>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // This row counts as dragged only when the shared draggingId equals its own id: with
        // draggingId 7, only the song with id 7 is true.
        val isDragging = draggingId.value == item.id
        // Keyed on the view model and the item, so recompositions reuse one handler and a new one
        // is built only when either changes.
        val confirmValueChange = remember(playerViewModel, item) {
            DismissStateChangeHandler(playerViewModel, item)
        }
        val dismissBoxState = rememberSwipeToDismissBoxState(
            confirmValueChange = confirmValueChange
        )

        // The layer block is remembered per isDragging value, so it is rebuilt only when this row
        // starts or stops being dragged.
        SwipeToDismissBox(
            state = dismissBoxState,
            backgroundContent = QueueScreenSingletons.swipeBackground,
            modifier = Modifier
                .graphicsLayer(remember(isDragging) { DragTranslationBlock(isDragging, dragOffset) }),
            content = { QueueRowContent(
                item,
                queue,
                playerViewModel,
                context,
                navController,
                rowHeightPx,
                index,
                upcoming,
                draggingId,
                dragOffset
            )(this) }
        )
    }
}
