/*
 * Shows one playlist by its id. PlaylistViewModel loads it, and the header and the song list
 * arrive as two StateFlows of Response, collected as Compose state. The songs are filtered in
 * memory by the search text. The header, search field, status line, song rows and a bottom spacer
 * all sit in one LazyColumn, so the header scrolls away with the list. A remembered menuSong holds
 * the song whose options sheet is open, and the sheet reloads the playlist after a removal.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.ExplicitBadge
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlaylistViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder

/**
 * A Spotify, local or offline playlist: header, search within its songs, and the songs, which
 * grow page by page. A row plays the searched list from that song, a swipe queues it next, a long
 * press opens the song's options (with removal for a local playlist).
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun PlaylistScreen(navController: NavController, playlistId: String, playlistName: String) {
    val playlistViewModel: PlaylistViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Keyed on playlistId, so the load runs once per playlist and not on every recomposition.
    // Opening another playlist in the same composable restarts it; the options sheet's
    // onPlaylistRemoved triggers the only other reload.
    LaunchedEffect(playlistId) { playlistViewModel.loadPlaylist(playlistId) }
    val header by playlistViewModel.playlist.collectAsState()
    val response by playlistViewModel.songs.collectAsState()
    // Until the header loads, the name from the route stands in for it.
    val playlist = (header as? Response.Success)?.data ?: AlbumsModel(-1, "", "", playlistName, "")
    // Loading and Error both give an empty list, so filteredSongs is empty and itemsIndexed draws
    // no rows; the when block below shows the status instead.
    val songs = (response as? Response.Success)?.data ?: emptyList()
    // Keyed on playlistId, so the query resets to "" when a different playlist is shown. It uses
    // remember rather than rememberSaveable, so the text does not survive a configuration change.
    val searchQueryState = remember(playlistId) { mutableStateOf("") }
    val searchQuery by searchQueryState
    // Recomputed only when the song list or the query changes. A blank query such as "  " keeps
    // the whole list. Otherwise the match is case-insensitive on title or singer: "bea" keeps a
    // song titled "Beat It" and also one by "The Beatles".
    val filteredSongs = remember(songs, searchQuery) {
        if (searchQuery.isBlank()) songs
        else songs.filter { it.title.contains(searchQuery, ignoreCase = true) || it.singer.contains(searchQuery, ignoreCase = true) }
    }
    // Null means no sheet is shown. A long press sets it, and the sheet's onDismiss clears it.
    val menuSong = remember { mutableStateOf<SongsModel?>(null) }

    LazyColumn(modifier = Modifier.fillMaxSize().background(AppBackground).statusBarsPadding()) {
        item { BackArrow(navController) }
        item {
            DetailHeader(
                coverUri = playlist.coverUri.ifBlank { songs.firstOrNull()?.coverUri.orEmpty() },
                title = playlist.name.ifBlank { playlistName },
                subtitle = playlist.artists,
                detail = playlist.time,
            )
        }
        item {
            // Sits inside the lazy list rather than above it, so it scrolls off together with the
            // header.
            TextField(
                value = searchQuery,
                onValueChange = { searchQueryState.value = it },
                modifier = Modifier.fillMaxWidth().padding(20.dp, 8.dp).clip(RoundedCornerShape(10.dp)),
                placeholder = { Text(stringResource(R.string.search)) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }
        // Loading and Error replace the rows with a single status item. Success shows "no matches"
        // only when a non-blank query filtered everything out; an empty playlist with a blank
        // query shows nothing at all.
        when (val r = response) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { ErrorText(r.error) }
            is Response.Success -> if (filteredSongs.isEmpty() && searchQuery.isNotBlank()) {
                item { ErrorText(stringResource(R.string.no_matches)) }
            }
        }
        // index is a position in filteredSongs, not in the full playlist, and it goes to
        // PlaySongAction together with that filtered list. With a filter that leaves 3 of 50
        // songs, tapping the second passes index 1 and the 3-song list.
        itemsIndexed(filteredSongs) { index, song ->
            val color = if (song.id == playlistViewModel.currentSongId.value) AppPalette else Color.White
            SwipeToPlayNextWrapper(PlayNextAction(playerViewModel, song, context)) {
                DetailSongRow(
                    song = song,
                    color = color,
                    onClick = PlaySongAction(playlistViewModel, filteredSongs, song, index, playlist, context),
                    onLongClick = MenuSongSelector(song, menuSong),
                )
            }
        }
        item { Spacer(modifier = Modifier.height(130.dp)) }
    }
    // The sheet is composed only while a song is selected. The playlist id is passed as
    // playlistName, and after a removal the playlist is reloaded so the rows match the stored
    // playlist.
    menuSong.value?.let { song ->
        // The id goes in as the sheet's playlistName: it offers removal for local playlists.
        SongOptionsSheet(
            model = song,
            controller = navController,
            context = context,
            playlistName = playlistId,
            onPlaylistRemoved = { playlistViewModel.loadPlaylist(playlistId) },
            onDismiss = { menuSong.value = null },
        )
    }
}

/**
 * One song: cover, explicit badge, title in [color] and singer. A click runs [onClick], a long
 * click [onLongClick].
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class)
@Composable
internal fun DetailSongRow(song: SongsModel, color: Color, onClick: () -> Unit, onLongClick: () -> Unit, detail: String = "") {
    // Ripple indication is switched off. Click and long click share one MutableInteractionSource,
    // which is remembered per row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(AppBackground)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a failure placeholder is set, so the cover area stays empty while Glide is still
        // loading.
        GlideImage(
            model = song.coverUri,
            contentDescription = "",
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop,
            failure = placeholder(R.drawable.placeholder),
        )
        // weight(1f) gives the text column all the width left after the cover, so long titles end
        // in an ellipsis instead of overflowing the row.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (song.explicit) {
                    ExplicitBadge()
                    Spacer(Modifier.width(4.dp))
                }
                Text(song.title, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A blank detail shows the singer alone. Otherwise both are joined with a bullet:
            // singer "Adele" and detail "3:45" give "Adele • 3:45".
            Text(
                if (detail.isBlank()) song.singer else "${song.singer} • $detail",
                color = Color.Gray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Cover, title, a subtitle and a smaller detail line, centred. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
internal fun DetailHeader(coverUri: String, title: String, subtitle: String, detail: String = "") {
    // The title wraps to at most two lines. The subtitle and detail lines are left out entirely
    // when they are blank, so nothing takes up their space.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        GlideImage(
            model = coverUri,
            contentDescription = stringResource(R.string.album_cover),
            modifier = Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
            failure = placeholder(R.drawable.placeholder),
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFFB3B3B3), fontSize = 13.sp)
        if (detail.isNotBlank()) Text(detail, color = Color.Gray, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A bare back icon with no ripple; tapping it calls navigateUp on the given controller.
 */
@Composable
internal fun BackArrow(navController: NavController) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
        modifier = Modifier.padding(16.dp).size(26.dp).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
        ) { navController.navigateUp() },
        tint = Color.White,
    )
}

/**
 * Used for both load errors and the "no matches" message, drawn as grey text with 40dp of vertical
 * padding.
 */
@Composable
internal fun ErrorText(message: String) {
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(20.dp, 40.dp),
        color = Color.Gray,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** "1 song" or "N songs"; blank for none. */
@Composable
internal fun songCount(count: Int): String = when (count) {
    // Zero returns before any resource lookup. A negative count falls through to the plural branch
    // and is formatted like any other number.
    0 -> ""
    1 -> stringResource(R.string.single_song_text)
    else -> stringResource(R.string.songs_plural, count)
}
