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
 * Home: a greeting with the account's avatar, the library's first entries, the latest releases
 * and the followed artists' top songs. Entries and releases open; songs play.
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
    var menuSong by remember { mutableStateOf<SongsModel?>(null) }
    val greeting = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> R.string.greeting_morning
        in 12..17 -> R.string.greeting_afternoon
        else -> R.string.greeting_evening
    }

    LazyColumn(Modifier.fillMaxSize().background(AppBackground)) {
        item {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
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
        when (val response = library) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { Text(response.error, color = Color.Gray, modifier = Modifier.padding(16.dp)) }
            is Response.Success -> items(response.data.take(8).chunked(2)) { row ->
                Row(Modifier.padding(horizontal = 12.dp)) {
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
        val albums = (releases as? Response.Success)?.data.orEmpty()
        if (albums.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.latestReleasesTitle)
            item {
                LazyRow(Modifier.padding(horizontal = 12.dp)) {
                    items(albums) { album ->
                        Column(Modifier.width(140.dp).padding(4.dp).clickable { navController.navigate(albumRoute(album.name, album.artists)) }) {
                            GlideImage(
                                album.coverUri, "", Modifier.size(132.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop,
                                loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
                            )
                            Text(album.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(album.artists, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        val songs = (topSongs as? Response.Success)?.data.orEmpty()
        if (songs.isNotEmpty()) {
            item(content = ComposableSingletonsHomeScreenKt.topSongsTitle)
            itemsIndexed(songs) { index, song ->
                SongResultRow(song, song.singer, onLongClick = { menuSong = song }) { playerViewModel.playSongAt(songs, index, context) }
            }
        }
        item(content = ComposableSingletonsHomeScreenKt.songsSpacer)
    }
    menuSong?.let { SongOptionsSheet(it, navController, context, onDismiss = { menuSong = null }) }
}
