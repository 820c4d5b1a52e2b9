/*
 * Shows one album's songs with a sort chip, a sort sheet and per-song actions. AlbumViewModel
 * loads the songs for the album and artist and exposes them as Response state. The screen derives
 * a sorted copy and uses that same copy both for the rows and as the playback queue, so a row's
 * index matches its queue position. The sort choice, sheet visibility and the long-pressed song
 * are local Compose state.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.AlbumSortOption
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.AlbumViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

/**
 * An album opened through albumRoute: [album] is the album's name (or Spotify id) and
 * [artist] the route's second part, its artists. Without a sign-in the downloaded songs of its
 * offline copy show. Rows follow the chosen [AlbumSortOption]; a row plays the sorted list from
 * that song, a swipe queues it next, a long press opens its options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumScreen(navController: NavController, album: String, artist: String) {
    val albumViewModel: AlbumViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Keyed on both arguments, so a new album or artist reloads, while recompositions do not.
    LaunchedEffect(album, artist) { albumViewModel.loadAlbumSongs(album, artist) }
    val response by albumViewModel.albumSongs.collectAsState()
    // Empty while loading or after an error, which leaves the header and the song list empty too.
    val songs = (response as? Response.Success)?.data ?: emptyList()
    // Keyed on album, so opening another album resets to track order ascending; a change of artist
    // alone keeps the current choice.
    var sortOption by remember(album) { mutableStateOf(AlbumSortOption.DEFAULT) }
    var sortDescending by remember(album) { mutableStateOf(false) }
    var sheetVisible by remember { mutableStateOf(false) }
    // The long-pressed song whose options sheet is open; null means no sheet.
    var menuSong by remember { mutableStateOf<SongsModel?>(null) }
    // Recomputed only when the songs or either sort setting change.
    val list = remember(songs, sortOption, sortDescending) {
        // Track order is the order received; the others compare ignoring case.
        val ascending = when (sortOption) {
            AlbumSortOption.DEFAULT -> songs
            AlbumSortOption.TITLE -> songs.sortedBy { it.title.lowercase() }
            AlbumSortOption.ARTIST -> songs.sortedBy { it.singer.lowercase() }
            AlbumSortOption.DURATION -> songs.sortedBy { it.durationMs }
        }
        // sortedBy is stable, so equal keys keep the received order ascending and the opposite
        // order descending; with DEFAULT descending, the last track comes first.
        if (sortDescending) ascending.reversed() else ascending
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(AppBackground).statusBarsPadding()) {
        item { BackArrow(navController) }
        item {
            // The cover and title come from the first received song, not the first sorted one.
            // When that song's album name is blank, the route's album value shows, which may be an
            // id.
            DetailHeader(
                coverUri = songs.firstOrNull()?.coverUri.orEmpty(),
                title = songs.firstOrNull()?.album?.ifBlank { null } ?: album,
                subtitle = artist,
                detail = songCount(songs.size),
            )
        }
        item {
            // The chip names the current option and direction and opens the sort sheet.
            Row(
                modifier = Modifier.padding(20.dp, 0.dp, 20.dp, 8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFF2A2A30))
                    .clickable { sheetVisible = true }
                    .padding(14.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(sortOption.getDescriptiveLabel(context, sortDescending), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            }
        }
        // Loading or Error adds one row above the song list, which is empty in both cases.
        when (val r = response) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { ErrorText(r.error) }
            is Response.Success -> Unit
        }
        // index counts within list only, not the header items above it, and is the value passed to
        // updateSongState. A row is tinted when its id matches the view model's current song id.
        itemsIndexed(list) { index, song ->
            val color = if (song.id == albumViewModel.currentSongId.value) AppPalette else Color.White
            SwipeToPlayNextWrapper(PlayNextAction(playerViewModel, song, context)) {
                DetailSongRow(
                    song = song,
                    color = color,
                    onClick = {
                        // The queue is the sorted list, so index points into it.
                        albumViewModel.updateQueue(list)
                        albumViewModel.updateSongState(song.coverUri, song.title, song.singer, true, song.id, index, song.album)
                        SongPlayer.playSong(song.url, context, "song/" + song.id)
                    },
                    onLongClick = { menuSong = song },
                )
            }
        }
        // Ends the list with 130dp of empty space below the last row.
        item { Spacer(modifier = Modifier.height(130.dp)) }
    }
    if (sheetVisible) {
        // Dismissing without a choice only hides the sheet; the sort stays as it was.
        ModalBottomSheet(onDismissRequest = { sheetVisible = false }, containerColor = Color(0xFF1A1A1A)) {
            Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                HorizontalDivider(color = Color(0xFF2A2A2A))
                // One row per option, in the enum's declared order.
                for (option in AlbumSortOption.entries) {
                    val selected = option == sortOption
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The chosen option again turns the direction; another starts ascending.
                            sortDescending = selected && !sortDescending
                            // selected was fixed when this row was composed, so it still describes
                            // the old option here. Tapping TITLE again while TITLE is ascending
                            // gives TITLE descending, while tapping ARTIST then gives ARTIST
                            // ascending.
                            sortOption = option
                            sheetVisible = false
                        }.padding(16.dp, 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the selected row can show descending wording; every other row shows
                        // its ascending label.
                        Text(
                            option.getDescriptiveLabel(context, selected && sortDescending),
                            modifier = Modifier.weight(1f),
                            color = if (selected) AppPalette else Color.White,
                            fontSize = 15.sp,
                        )
                        // Only the selected row has an arrow: down for descending, up for
                        // ascending.
                        if (selected) {
                            Icon(
                                if (sortDescending) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = AppPalette,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
    // Clearing menuSong on dismiss removes the sheet on the next composition.
    menuSong?.let { song ->
        SongOptionsSheet(model = song, controller = navController, context = context, onDismiss = { menuSong = null })
    }
}
