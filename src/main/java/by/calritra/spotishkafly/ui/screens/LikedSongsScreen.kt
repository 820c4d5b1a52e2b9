/*
 * Collects the liked songs from the view model and passes them, together with the chosen sort, to
 * the components' Liked Songs page, which does the sorting and drawing. The sort option and
 * direction are saveable state that start at DATE, descending, and they survive configuration
 * changes. The sort menu lists every option in both directions, and each item sets both values at
 * once. While the response is loading, a centred loader is shown, and an error shows its message
 * as text.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.preferences.LikedSongsSortOption
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.viewmodel.LikedSongsViewModel
import by.calritra.spotishkafly.ui.components.LikedSongsScreen as LikedSongsPage

/** The liked songs, drawn by the components' Liked Songs page in the order picked here. */
@Composable
fun LikedSongsScreen(navController: NavController) {
    val viewModel: LikedSongsViewModel = hiltViewModel()
    val context = LocalContext.current
    val songs by viewModel.songs.collectAsState()
    // Keeping these in this screen rather than in the view model means each new visit to the
    // screen starts again at DATE, descending.
    var sort by rememberSaveable { mutableStateOf(LikedSongsSortOption.DATE) }
    var descending by rememberSaveable { mutableStateOf(true) }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        // Each option appears twice, descending then ascending, so N options give 2N menu items.
        SortMenu(
            label = sort.getDescriptiveLabel(context, descending),
            options = LikedSongsSortOption.entries.flatMap { option ->
                listOf(true, false).map { desc -> option.getDescriptiveLabel(context, desc) to { sort = option; descending = desc } }
            },
        )
        // Binding songs to state lets the smart casts to Success and Error apply to a single read
        // of the flow value.
        when (val state = songs) {
            is Response.Success -> {
                // The page takes its header cover from the album named "Liked Songs".
                val album = AlbumsModel(-1, "", state.data.firstOrNull()?.coverUri.orEmpty(), "Liked Songs", "")
                // The cover comes from the first song, or is an empty string when the list is
                // empty, and -1 is the album id the page receives.
                LikedSongsPage(listOf(album), state.data, navController, sort, descending)
            }
            is Response.Error -> Text(state.error, color = Color.Gray, modifier = Modifier.padding(16.dp))
            is Response.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Loader() }
        }
    }
}
