/*
 * Shows play history read by getHistory and lets the user reorder it through SortMenu, which
 * DownloadsScreen also uses. The history is remembered with currentSongId.value as its key, so
 * getHistory runs again when a recomposition sees a different id. The sort key and direction
 * survive recreation. A tap plays the shown list from the tapped index.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.HistorySortOption
import by.calritra.spotishkafly.data.preferences.getHistory
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

/** The songs played, newest first until another order is chosen; tap plays from that song. */
@Composable
fun HistoryScreen(navController: NavController) {
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Newest first, as the store keeps it.
    val history = remember(playerViewModel.currentSongId.value) { getHistory(context) }
    var sort by rememberSaveable { mutableStateOf(HistorySortOption.DATE) }
    var descending by rememberSaveable { mutableStateOf(true) }
    // Date order reuses the stored order and reads no timestamps. Title and artist sort on
    // lowercase keys; the reversed comparator keeps ties in stored order.
    val shown = when (sort) {
        // For example, a store of [C, B, A] (newest first) shows C, B, A when descending and A, B,
        // C when ascending.
        HistorySortOption.DATE -> if (descending) history else history.reversed()
        HistorySortOption.TITLE -> history.sortedWith(compareBy<SongsModel> { it.title.lowercase() }.let { if (descending) it.reversed() else it })
        HistorySortOption.ARTIST -> history.sortedWith(compareBy<SongsModel> { it.singer.lowercase() }.let { if (descending) it.reversed() else it })
    }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.navigateUp() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back), tint = Color.White)
            }
            Text(stringResource(R.string.recently_played_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The label is built with the current direction, so the button names the order that is in
        // effect.
        SortMenu(
            label = sort.getDescriptiveLabel(context, descending),
            options = HistorySortOption.entries.flatMap { option ->
                listOf(true, false).map { desc -> option.getDescriptiveLabel(context, desc) to { sort = option; descending = desc } }
            },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // There is no key, so rows are identified by position and a reorder recomposes them by
            // index.
            items(shown.size) { index ->
                val song = shown[index]
                // Playback starts from this index of the shown list, so the queue follows the
                // chosen order.
                QueueRow(song, song.id == playerViewModel.currentSongId.value, { playerViewModel.playSongAt(shown, index, context) }, Modifier)
            }
        }
    }
}

/** A "Sort by" line that opens the list of orders; each entry is a label and what choosing it does. */
@Composable
internal fun SortMenu(label: String, options: List<Pair<String, () -> Unit>>) {
    // Each SortMenu has its own open flag, so several menus open and close independently.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 8.dp)) {
        TextButton(onClick = { open = true }) { Text(label, color = Color.White) }
        // Tapping outside the menu or pressing back closes it without a choice.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Runs the caller's action and then closes the menu; the action changes the caller's
            // state, not this menu's.
            options.forEach { (text, choose) -> DropdownMenuItem(text = { Text(text) }, onClick = { choose(); open = false }) }
        }
    }
}
