/*
 * Draws one row of a lazy list of liked songs, picked from items by index, and wraps it so a swipe
 * queues that song to play next. The class carries every dependency, so the list can call one
 * instance for each index. invoke works out the highlight colour from the view model's current
 * song id and hands the actual drawing to likedSongsRowContent.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.LikedSongsViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

class LikedSongItem(
    val items: List<SongsModel>,
    val likedSongsViewModel: LikedSongsViewModel,
    val playerViewModel: PlayerViewModel,
    val context: Context,
    val songWillPlayNextTemplate: String,
    val filteredSongs: List<SongsModel>,
    val likedSongsTitle: String,
    val menuSongDelegate: MutableState<SongsModel?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws here.
        val model = items[index]
        // The current id is converted to Int before comparing, so a row is selected only when its
        // id equals that converted value.
        val isSelected = model.id == likedSongsViewModel.currentSongId.value.toInt()
        // The currently playing song is highlighted with the app palette colour
        val songColor = if (isSelected) Color(AppPalette.toArgb()) else Color.White
        // Keyed on all four captured values, so the lambda is rebuilt when any changes rather than
        // queueing a stale song.
        val onPlayNext: () -> Unit = remember(playerViewModel, model, context, songWillPlayNextTemplate) {
            { playNextAction(playerViewModel, model, context, songWillPlayNextTemplate) }
        }

        SwipeToPlayNextWrapper(onPlayNext) {
            // The row receives the colour computed above rather than deriving selection itself.
            likedSongsRowContent(
                model = model,
                likedSongsViewModel = likedSongsViewModel,
                filteredSongs = filteredSongs,
                index = index,
                likedSongsTitle = likedSongsTitle,
                context = context,
                menuSongDelegate = menuSongDelegate,
                songColor = songColor
            )
        }
    }
}
