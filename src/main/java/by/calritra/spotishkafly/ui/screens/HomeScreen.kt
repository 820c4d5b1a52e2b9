/*
 * Builds the home feed from six Response flows of HomeViewModel, section by section, in one
 * LazyColumn. The library section shows a loader, an error, or a two-column grid. Every later
 * section appears only once its flow holds a non-empty Success; shows, episodes and audiobooks
 * also add a loader item while loading. Songs and episodes play through PlayerViewModel.playSongAt
 * with their own section's list. A long press on a top song sets menuSong, which opens
 * SongOptionsSheet. The last item is a spacer chosen from the lowest non-empty section.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import by.calritra.spotishkafly.data.api.ProfileCache
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.GridBackground
import by.calritra.spotishkafly.ui.viewmodel.HomeViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import java.util.Calendar

/**
 * Home: a greeting with the account's avatar, the library's first entries, the latest releases,
 * the followed artists' top songs, the saved shows with their recent episodes, and the saved
 * audiobooks. Entries, releases and shows open; songs and episodes play; audiobooks are shown only.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun HomeScreen(navController: NavController) {
    val homeViewModel: HomeViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    val library by homeViewModel.library.collectAsState()
    val releases by homeViewModel.releases.collectAsState()
    val topSongs by homeViewModel.topSongs.collectAsState()
    val shows by homeViewModel.shows.collectAsState()
    val episodes by homeViewModel.episodes.collectAsState()
    val audiobooks by homeViewModel.audiobooks.collectAsState()
    // Non-null while the options sheet is open. It is set by a long press on a top song and
    // cleared by the sheet's dismiss.
    var menuSong by remember { mutableStateOf<SongsModel?>(null) }
    // Reads the hour at each recomposition, using the device clock and default time zone. 5–11
    // gives morning and 12–17 afternoon; anything else, such as 18:30 or 03:00, gives evening.
    val greeting = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> R.string.greeting_morning
        in 12..17 -> R.string.greeting_afternoon
        else -> R.string.greeting_evening
    }

    LazyColumn(Modifier.fillMaxSize().background(AppBackground)) {
        item {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // orEmpty keeps the image model non-null. The same placeholder is used while
                // loading and on failure.
                GlideImage(
                    ProfileCache.imageUrl.orEmpty(), stringResource(R.string.profile_description),
                    Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop,
                    loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
                )
                Text(
                    stringResource(greeting), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
        }
        // Shows at most eight library entries in rows of two, so there are at most four rows. Five
        // entries give rows of 2, 2 and 1.
        when (val response = library) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { Text(response.error, color = Color.Gray, modifier = Modifier.padding(16.dp)) }
            is Response.Success -> items(response.data.take(8).chunked(2)) { row ->
                Row(Modifier.padding(horizontal = 12.dp)) {
                    // Each cell has weight(1f), so a row's cells share its width equally. The lone
                    // cell of an odd last row therefore spans the full width.
                    // OpenLibraryEntryAction supplies each cell's click handler.
                    row.forEach { entry ->
                        Row(
                            Modifier.weight(1f).padding(4.dp).clip(RoundedCornerShape(4.dp)).background(GridBackground)
                                .clickable(onClick = OpenLibraryEntryAction(entry, navController)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            GlideImage(
                                entry.coverUri, "", Modifier.size(56.dp), contentScale = ContentScale.Crop,
                                loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
                            )
                            Text(
                                entry.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp)
                            )
                        }
                    }
                }
            }
        }
        // A loading or failed release flow gives an empty list, so this section is left out with
        // no loader or error shown.
        val albums = (releases as? Response.Success)?.data.orEmpty()
        if (albums.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.latestReleasesTitle)
            item {
                // The horizontal row is a single item of the outer column and scrolls sideways on
                // its own.
                LazyRow(Modifier.padding(horizontal = 12.dp)) {
                    // Album taps navigate through albumRoute, built from the name and artists
                    // rather than an id.
                    items(albums) { album ->
                        HomeCard(album.coverUri, album.name, album.artists, Modifier.clickable { navController.navigate(albumRoute(album.name, album.artists)) })
                    }
                }
            }
        }
        // Like releases, the top songs show no loader or error.
        val songs = (topSongs as? Response.Success)?.data.orEmpty()
        if (songs.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.topSongsTitle)
            // itemsIndexed supplies the index into songs, so a tap plays the whole top-songs list
            // from that song. A long press only sets menuSong.
            itemsIndexed(songs) { index, song ->
                SongResultRow(song, song.singer, onLongClick = { menuSong = song }) { playerViewModel.playSongAt(songs, index, context) }
            }
        }
        // Only the loading state adds an item here; an error adds nothing for shows. The same
        // holds for episodes and audiobooks below.
        if (shows is Response.Loading) item(content = ComposableSingletonsHomeScreenKt.podcastsLoader)
        val podcasts = (shows as? Response.Success)?.data.orEmpty()
        if (podcasts.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.podcastsShowsTitle)
            item {
                LazyRow(Modifier.padding(horizontal = 12.dp)) {
                    // Show taps navigate through showRoute, built from the show's id and name.
                    items(podcasts) { show ->
                        HomeCard(show.coverUri, show.name, show.publisher, Modifier.clickable { navController.navigate(showRoute(show.id, show.name)) })
                    }
                }
            }
        }
        if (episodes is Response.Loading) item(content = ComposableSingletonsHomeScreenKt.episodesLoader)
        val recent = (episodes as? Response.Success)?.data.orEmpty()
        if (recent.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.recentEpisodesTitle)
            // Episode rows use episode.album as their subtitle and, unlike top songs, have no
            // long-press menu.
            itemsIndexed(recent) { index, episode ->
                SongResultRow(episode, episode.album) { playerViewModel.playSongAt(recent, index, context) }
            }
        }
        if (audiobooks is Response.Loading) item(content = ComposableSingletonsHomeScreenKt.audiobooksLoader)
        val books = (audiobooks as? Response.Success)?.data.orEmpty()
        if (books.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.audiobooksStoriesTitle)
            item {
                LazyRow(Modifier.padding(horizontal = 12.dp)) {
                    // Audiobook cards get no click modifier, so tapping them does nothing.
                    items(books) { book -> HomeCard(book.coverUri, book.name, book.publisher) }
                }
            }
        }
        // The list ends with the spacer of the last section it shows.
        item(
            content = when {
                // The checks run from the bottom section upward. With only the library shown,
                // releasesSpacer is used; with songs and shows but no audiobooks, podcastsSpacer
                // is used.
                books.isNotEmpty() -> ComposableSingletonsHomeScreenKt.audiobooksSpacer
                podcasts.isNotEmpty() || recent.isNotEmpty() -> ComposableSingletonsHomeScreenKt.podcastsSpacer
                songs.isNotEmpty() -> ComposableSingletonsHomeScreenKt.songsSpacer
                else -> ComposableSingletonsHomeScreenKt.releasesSpacer
            }
        )
    }
    // Composed only while menuSong holds a song; onDismiss sets it back to null to close the
    // sheet.
    menuSong?.let { SongOptionsSheet(it, navController, context, onDismiss = { menuSong = null }) }
}

/** A card of a row: the cover over a title and a grey subtitle. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun HomeCard(coverUri: String, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The width is fixed at 140dp and the 4dp padding on each side leaves 132dp for the square
    // cover. The caller's modifier comes after the padding, so a clickable area excludes it.
    Column(Modifier.width(140.dp).padding(4.dp).then(modifier)) {
        GlideImage(
            coverUri, "", Modifier.size(132.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
        )
        // The title and subtitle are each cut to one line with an ellipsis, keeping every card in
        // a row the same height.
        Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
