/*
 * Lists the songs stored on the device, read through getDownloadedSongs into local state. The
 * shown list is derived on every recomposition by filtering on the query and sorting by the chosen
 * key and direction. Removing one song or clearing all calls removeDownload and then rereads the
 * store into songs, so the list mirrors the store rather than a local edit. Play and play-next go
 * through PlayerViewModel. Query, sort key and direction survive recreation; the song list is read
 * again.
 */
package by.calritra.spotishkafly.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import by.calritra.spotishkafly.data.preferences.DownloadSortOption
import by.calritra.spotishkafly.data.preferences.downloadedAt
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.removeDownload
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

/** Downloaded songs: search, sort, play, play next (swipe), remove, and clear all after a confirmation. */
@Composable
fun DownloadsScreen(navController: NavController) {
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Read once on first composition. Changes made elsewhere while this screen stays shown appear
    // only after a remove or clear rereads the store.
    var songs by remember { mutableStateOf(context.getDownloadedSongs()) }
    var query by rememberSaveable { mutableStateOf("") }
    // Together with descending = true, the default order is newest download first.
    var sort by rememberSaveable { mutableStateOf(DownloadSortOption.DATE) }
    var descending by rememberSaveable { mutableStateOf(true) }
    var confirmClear by remember { mutableStateOf(false) }
    // Resolved during composition because the Toasts are shown from click handlers, where
    // stringResource can't be called.
    val removedMessage = stringResource(R.string.downloads_removed)
    val playNextMessage = stringResource(R.string.downloads_will_play_next)

    // Matching is a case-insensitive substring test on title or singer, and a blank or spaces-only
    // query keeps every song. For example, "bea" keeps the title "Beat It" and the singer "The
    // Beatles". Descending reverses the whole comparator; the sort is stable, so ties keep the
    // store's order in both directions.
    val shown = songs.filter { query.isBlank() || it.title.contains(query, true) || it.singer.contains(query, true) }
        .sortedWith(
            when (sort) {
                // downloadedAt is called for both sides of every comparison, not once per song.
                DownloadSortOption.DATE -> compareBy<SongsModel> { downloadedAt(context, it.id.toString()) }
                // Lowercase keys make "abba" and "ABBA" compare equal, so case does not split them
                // apart.
                DownloadSortOption.TITLE -> compareBy<SongsModel> { it.title.lowercase() }
                DownloadSortOption.ARTIST -> compareBy<SongsModel> { it.singer.lowercase() }
            }.let { if (descending) it.reversed() else it }
        )

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.navigateUp() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back), tint = Color.White)
            }
            Text(stringResource(R.string.downloads_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clear action only appears while downloads exist, so the dialog can't be opened
            // on an empty list.
            if (songs.isNotEmpty()) TextButton(onClick = { confirmClear = true }) { Text(stringResource(R.string.downloads_clear_all), color = AppPalette) }
        }
        // Counts all downloads, not only those matching the query.
        Text("${songs.size} ${stringResource(R.string.downloads_songs_available)}", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.downloads_search_placeholder)) },
            singleLine = true,
            trailingIcon = {
                if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Clear, stringResource(R.string.downloads_clear_search)) }
            },
        )
        // The when below covers DATE, TITLE and ARTIST with no else, so it lists six entries, one
        // per option and direction. Date uses newest/oldest wording and the others use A to Z / Z
        // to A; desc = true maps to newest first or Z to A.
        SortMenu(
            label = stringResource(R.string.downloads_sort_by) + ": " + sort.label,
            options = DownloadSortOption.entries.flatMap { option ->
                listOf(true, false).map { desc ->
                    val direction = when {
                        option == DownloadSortOption.DATE -> if (desc) R.string.downloads_newest_to_oldest else R.string.downloads_oldest_to_newest
                        desc -> R.string.downloads_z_to_a
                        else -> R.string.downloads_a_to_z
                    }
                    "${option.label} (${stringResource(direction)})" to { sort = option; descending = desc }
                }
            },
        )
        // The message tells apart having no downloads at all from a query that matches none.
        if (shown.isEmpty()) {
            Text(
                stringResource(if (songs.isEmpty()) R.string.downloads_empty_state else R.string.downloads_no_matches),
                color = Color.Gray, modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by song id so rows keep their own state when a removal shifts indices. Ids
            // must be unique in shown, because LazyColumn rejects duplicate keys.
            items(shown.size, key = { shown[it].id }) { index ->
                val song = shown[index]
                // A swipe queues this song next and leaves the list unchanged.
                SwipeToPlayNextWrapper(onSwipe = {
                    playerViewModel.playNext(song)
                    Toast.makeText(context, playNextMessage, Toast.LENGTH_SHORT).show()
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The tap passes the shown list and this index, so playback follows the
                        // filter and order in effect at that moment.
                        QueueRow(song, song.id == playerViewModel.currentSongId.value, { playerViewModel.playSongAt(shown, index, context) }, Modifier.weight(1f))
                        // The store is changed first and then reread, so songs matches what the
                        // store now holds.
                        IconButton(onClick = {
                            removeDownload(context, song.id.toString())
                            songs = context.getDownloadedSongs()
                            Toast.makeText(context, removedMessage, Toast.LENGTH_SHORT).show()
                        }) { Icon(Icons.Filled.Delete, stringResource(R.string.player_remove_download), tint = Color.Gray) }
                    }
                }
            }
        }
    }

    // Composed after the Column, so the dialog shows over the screen while confirmClear is true.
    if (confirmClear) {
        // Confirm removes every download in songs, rereads the store and closes. Dismissing or
        // Cancel only closes, with nothing removed.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.downloads_clear_confirm_title)) },
            text = { Text(stringResource(R.string.downloads_clear_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    songs.forEach { removeDownload(context, it.id.toString()) }
                    songs = context.getDownloadedSongs()
                    confirmClear = false
                }) { Text(stringResource(R.string.downloads_clear_button)) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.downloads_cancel_button)) } },
        )
    }
}
