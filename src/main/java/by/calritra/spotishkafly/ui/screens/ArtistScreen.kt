/*
 * Builds the artist page from two ArtistViewModel states that are loaded together. One is the
 * overview Response, and the other is a plain song list used when the overview gives no top
 * tracks. The chosen songs become both the rows and the playback queue. Once the overview
 * succeeds, it adds the release, playlist and related-artist sections. ReleaseRow and SectionTitle
 * are internal and also serve the releases screen, while releaseSection and CoverRow stay private
 * to this page.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Shape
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
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.navigation.artistReleasesRoute
import by.calritra.spotishkafly.ui.navigation.playlistRoute
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.ArtistViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder

/**
 * An artist's page: header, top songs (the artist's songs by name when the overview has none),
 * releases with a link to all of them, the releases it appears on, its Featuring/This Is playlist
 * and related artists.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ArtistScreen(navController: NavController, artistId: String, artistName: String) {
    val artistViewModel: ArtistViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Both the id and the name are passed, and a change in either reloads.
    LaunchedEffect(artistId, artistName) { artistViewModel.loadArtist(artistId, artistName) }
    val response by artistViewModel.overview.collectAsState()
    val fallbackSongs by artistViewModel.songs.collectAsState()
    val overview = (response as? Response.Success)?.data
    // Empty until the overview succeeds, so the fallback list shows in the meantime if it has
    // songs.
    val topTracks = overview?.topTracks.orEmpty()
    val songs = topTracks.map { it.track }.ifEmpty { fallbackSongs }
    var menuSong by remember { mutableStateOf<SongsModel?>(null) }
    val albumsTitle = stringResource(R.string.albums_section_title)
    val appearsOnTitle = stringResource(R.string.appears_on)

    LazyColumn(modifier = Modifier.fillMaxSize().background(AppBackground).statusBarsPadding()) {
        item { BackArrow(navController) }
        item {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A circular 160dp avatar; a failed load shows the placeholder.
                GlideImage(
                    model = overview?.avatarImageUrl,
                    contentDescription = stringResource(R.string.artist_content_description),
                    modifier = Modifier.size(160.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    failure = placeholder(R.drawable.placeholder),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // A blank or missing overview name falls back to the name from the route.
                Text(overview?.name?.ifBlank { null } ?: artistName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // Shown only when verified is true; null counts as not verified.
                if (overview?.verified == true) Text(stringResource(R.string.verified_artist), color = AppPalette, fontSize = 12.sp)
                overview?.monthlyListeners?.let {
                    // %,d groups digits with the default locale's separator, so 1234567 becomes
                    // "1,234,567" in English.
                    Text("%,d ".format(it) + stringResource(R.string.monthly_listeners), color = Color.Gray, fontSize = 13.sp)
                }
            }
        }
        // An error row shows only when there are no songs at all, so fallback songs hide a failed
        // overview.
        when (val r = response) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> if (songs.isEmpty()) item { ErrorText(r.error) }
            is Response.Success -> Unit
        }
        if (songs.isNotEmpty()) item { SectionTitle(stringResource(R.string.top_songs_title)) }
        itemsIndexed(songs) { index, song ->
            val color = if (song.id == artistViewModel.currentSongId.value) AppPalette else Color.White
            // For fallback songs topTracks is empty, so playCount is null and the row's detail is
            // blank. For top tracks, index lines up with topTracks because songs was mapped from
            // it.
            val playCount = topTracks.getOrNull(index)?.playCount
            SwipeToPlayNextWrapper(PlayNextAction(playerViewModel, song, context)) {
                DetailSongRow(
                    song = song,
                    color = color,
                    onClick = {
                        artistViewModel.updateQueue(songs)
                        artistViewModel.updateSongState(song.coverUri, song.title, song.singer, true, song.id, index, song.album)
                        SongPlayer.playSong(song.url, context, "song/" + song.id)
                    },
                    onLongClick = { menuSong = song },
                    detail = playCount?.let { "%,d".format(it) }.orEmpty(),
                )
            }
        }
        // Everything below needs a successful overview; while loading or after an error, only the
        // header and the songs show.
        if (overview != null) {
            // The releases title leads to every album and single of the artist.
            val releasesId = overview.spotifyId.ifBlank { artistId }
            releaseSection(albumsTitle, overview.popularReleases, navController) {
                navController.navigate(artistReleasesRoute(releasesId))
            }
            // No title click is given here, so this title has no arrow.
            releaseSection(appearsOnTitle, overview.appearsOn, navController)
            // Shown only when the overview has a featured playlist.
            overview.featuredPlaylist?.let { playlist ->
                item { SectionTitle(stringResource(R.string.featured_on)) }
                item {
                    CoverRow(playlist.coverUri, playlist.name, playlist.subtitle, RoundedCornerShape(4.dp)) {
                        navController.navigate(playlistRoute(playlist.spotifyId, playlist.name))
                    }
                }
            }
            if (overview.relatedArtists.isNotEmpty()) item { SectionTitle(stringResource(R.string.fans_also_like)) }
            // Each artist row navigates through NavigateToArtistAction; the title above appears
            // only if the list has entries.
            items(overview.relatedArtists) { artist ->
                CoverRow(artist.coverUri, artist.name, stringResource(R.string.artist_label), CircleShape, NavigateToArtistAction(navController, artist))
            }
        }
        // Ends the list with 130dp of empty space after the last section.
        item { Spacer(modifier = Modifier.height(130.dp)) }
    }
    menuSong?.let { song ->
        SongOptionsSheet(model = song, controller = navController, context = context, onDismiss = { menuSong = null })
    }
}

/**
 * Adds a titled list of releases, or nothing at all when albums is empty. onTitleClick, when
 * given, makes the title clickable and shows its arrow. Each row opens its album by name and
 * artists.
 */
private fun LazyListScope.releaseSection(
    title: String,
    albums: List<AlbumsModel>,
    navController: NavController,
    onTitleClick: (() -> Unit)? = null,
) {
    if (albums.isEmpty()) return
    item { SectionTitle(title, onTitleClick) }
    items(albums) { album -> ReleaseRow(album) { navController.navigate(albumRoute(album.name, album.artists)) } }
}

/** A release: cover, name, and its year and type. */
@Composable
internal fun ReleaseRow(album: AlbumsModel, onClick: () -> Unit) {
    // Blank parts are dropped before joining: time "2020" with type "album" gives "2020 • album",
    // and a blank type gives just "2020".
    CoverRow(album.coverUri, album.name, listOf(album.time, album.type).filter { it.isNotBlank() }.joinToString(" • "), RoundedCornerShape(4.dp), onClick)
}

/**
 * A clickable row with a 56dp cover cut to the given shape and two single-line texts that end in
 * an ellipsis when too long. A cover that fails to load shows the placeholder.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun CoverRow(coverUri: String, title: String, subtitle: String, shape: Shape, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlideImage(
            model = coverUri,
            contentDescription = "",
            modifier = Modifier.size(56.dp).clip(shape),
            contentScale = ContentScale.Crop,
            failure = placeholder(R.drawable.placeholder),
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A section's title; with [onClick], an arrow shows that it leads further. */
@Composable
internal fun SectionTitle(title: String, onClick: (() -> Unit)? = null) {
    // The click modifier is added only when onClick is given, so a plain title is not clickable at
    // all.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(20.dp, 16.dp, 20.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the arrow to the end of the row.
        Text(title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
    }
}
