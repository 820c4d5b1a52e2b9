/*
 * Implements the Search tab. The query is saveable state. A produceState keyed on it waits
 * briefly, then collects Api.searchEverything into a nullable Response. One LazyColumn shows,
 * depending on that Response and the query, the browse tiles, a loader, an error, or the results.
 * Songs, albums and artists are merged into one list of SearchRow, followed by podcast and episode
 * sections. A long press on a song stores it in menuSong, which opens SongOptionsSheet.
 * categoryRoute and showRoute build the navigation strings for tiles and podcasts, and ResultRow
 * is the row layout shared by every result kind.
 */
package by.calritra.spotishkafly.ui.screens

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.BrowseTileImages
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SearchResults
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.ExplicitBadge
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.GridBackground
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import kotlinx.coroutines.delay
import noxid.fox.sckit.VMPPBridge

/**
 * The screen title, drawn as the first item of the list.
 */
@Composable
fun SearchTopBar() {
    Text(
        stringResource(R.string.search_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(16.dp)
    )
}

@Composable
fun SearchSectionHeader(title: String) {
    Text(
        title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
    )
}

/** The browse tiles: the search term of each category and its title. */
private val browseCategories = listOf(
    "pop" to R.string.category_pop, "hip-hop" to R.string.category_hiphop, "rock" to R.string.category_rock,
    "chill" to R.string.category_chill, "dance" to R.string.category_dance, "indie" to R.string.category_indie,
    "jazz" to R.string.category_jazz, "k-pop" to R.string.category_kpop, "latin" to R.string.category_latin,
    "metal" to R.string.category_metal, "country" to R.string.category_country, "r&b" to R.string.category_rnb,
    "workout" to R.string.category_workout, "charts" to R.string.category_charts, "new releases" to R.string.category_new_releases,
    "made for you" to R.string.category_made_for_you, "music" to R.string.category_music, "podcasts" to R.string.category_podcasts,
)

/** The Category route as MyNavHost declares it: the genre as path segment, the title as query. */
internal fun categoryRoute(genre: String, title: String): String =
    "${Routes.Category.route}/${Uri.encode(genre)}?title=${Uri.encode(title)}"

/** The Show route as MyNavHost declares it (Routes.Show + its suffix), with the id and the name. */
fun showRoute(id: String, name: String): String =
    Routes.Show.route + VMPPBridge.decryptString(27797)
        .replace("{${VMPPBridge.decryptString(28577)}}", Uri.encode(id))
        .replace("{${VMPPBridge.decryptString(298)}}", Uri.encode(name))

/**
 * Search: a blank query shows the browse tiles; otherwise songs, albums and artists, then
 * podcasts and episodes. A change of [searchMode] (Search tapped again at its root) clears the
 * query and focuses the box.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun SearchScreen(navController: NavController, searchMode: Int) {
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // One Api per screen instance, built from the current context and kept across recompositions.
    val api = remember { Api(context) }
    // rememberSaveable keeps the typed text across configuration changes, unlike the other state
    // here.
    var query by rememberSaveable { mutableStateOf("") }
    var menuSong by remember { mutableStateOf<SongsModel?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Also runs on first composition, so a non-zero searchMode at entry clears the query too. Zero
    // does nothing; any change to a non-zero value empties the box and moves focus into it.
    LaunchedEffect(searchMode) {
        if (searchMode != 0) {
            query = ""
            focusRequester.requestFocus()
        }
    }
    // Null while the query is blank; a new query waits for typing to pause before searching.
    val results by produceState<Response<SearchResults>?>(null, query) {
        // Clearing first means earlier results vanish as soon as the query changes. A non-blank
        // query then shows the loader during the wait.
        value = null
        if (query.isBlank()) return@produceState
        // A new query cancels this coroutine, even in the middle of the delay. Typing "a", "ab",
        // "abc" within 300ms searches only "abc".
        delay(300)
        // Every emission replaces the value, so a Loading followed by a Success shows the loader
        // and then the results.
        api.searchEverything(query).collect { value = it }
    }

    LazyColumn(Modifier.fillMaxSize().background(AppBackground)) {
        item(content = ComposableSingletonsSearchScreenKt.searchTopBarLambda)
        item {
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp).focusRequester(focusRequester),
                placeholder = ComposableSingletonsSearchScreenKt.hintTextLambda, singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) {
                        // Setting the query to "" restarts produceState with a null result, which
                        // brings the browse tiles back.
                        Icon(Icons.Default.Clear, stringResource(R.string.search_clear))
                    }
                }
            )
        }
        when (val response = results) {
            // Null with a blank query means browsing. Null with text means the debounce is still
            // waiting, so the loader shows.
            null -> if (query.isBlank()) {
                item { SearchSectionHeader(stringResource(R.string.search_browse_all)) }
                // chunked(2) puts two tiles in each row, so the 18 categories make 9 rows. With an
                // odd count, the last row holds one tile, and weight(1f) would stretch it across
                // the full width.
                items(browseCategories.chunked(2)) { row ->
                    Row(Modifier.padding(horizontal = 10.dp)) {
                        row.forEach { (genre, titleRes) ->
                            val title = stringResource(titleRes)
                            // The localized title is shown on the tile and also passed into the
                            // route.
                            BrowseTile(genre, title, Modifier.weight(1f)) { navController.navigate(categoryRoute(genre, title)) }
                        }
                    }
                }
            } else item { Loader() }
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { Text(response.error, color = Color.Gray, modifier = Modifier.padding(16.dp)) }
            is Response.Success -> {
                val found = response.data
                // Songs, then albums, then artists are joined into one list, so a single items
                // call renders all three kinds in that order.
                val rows = found.songs.map { SearchRow.Song(it) } + found.albums.map { SearchRow.Album(it) } +
                    found.artists.map { SearchRow.Artist(it) }
                // "No matches" appears only when all five result lists are empty.
                if (rows.isEmpty() && found.shows.isEmpty() && found.episodes.isEmpty()) item {
                    Text(stringResource(R.string.search_no_matches), color = Color.Gray, modifier = Modifier.padding(16.dp))
                }
                // A song tap plays the full song result list from that song's position in
                // found.songs. A long press stores the song, which opens the options sheet below
                // the list.
                items(rows) { row ->
                    when (row) {
                        is SearchRow.Song -> SongResultRow(
                            row.song, stringResource(R.string.search_song_type) + " • " + row.song.singer,
                            onClick = { playerViewModel.playSongAt(found.songs, found.songs.indexOf(row.song), context) },
                            onLongClick = { menuSong = row.song }
                        )
                        is SearchRow.Album -> ResultRow(
                            row.album.coverUri, row.album.name, stringResource(R.string.search_album_type) + " • " + row.album.artists
                        ) { navController.navigate(albumRoute(row.album.name, row.album.artists)) }
                        is SearchRow.Artist -> ArtistItemContent(found.artists, navController)(this, found.artists.indexOf(row.artist))
                    }
                }
                if (found.shows.isNotEmpty()) item(content = ComposableSingletonsSearchScreenKt.podcastsHeaderLambda)
                itemsIndexed(found.shows) { index, show ->
                    PodcastResultRow(show, { navController.navigate(showRoute(show.id, show.name)) }, index)()
                }
                if (found.episodes.isNotEmpty()) item(content = ComposableSingletonsSearchScreenKt.episodesHeaderLambda)
                // An episode plays from its own index within the episode list, and its album field
                // serves as the row's subtitle.
                itemsIndexed(found.episodes) { index, episode ->
                    SongResultRow(episode, episode.album, onClick = { playerViewModel.playSongAt(found.episodes, index, context) })
                }
            }
        }
        item(content = ComposableSingletonsSearchScreenKt.spacerLambda)
    }
    // The sheet is shown while a song is held and closes by clearing it. No playlistName is passed
    // here.
    menuSong?.let { SongOptionsSheet(it, navController, context, onDismiss = { menuSong = null }) }
}

/** A category tile: its title over the cover of the category's first playlist. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun BrowseTile(genre: String, title: String, modifier: Modifier, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed on genre. It starts as "", then takes whatever BrowseTileImages.coverFor returns for
    // that genre.
    val cover by produceState("", genre) { value = BrowseTileImages.coverFor(context, genre) }
    Box(modifier.padding(6.dp).height(96.dp).clip(RoundedCornerShape(6.dp)).background(GridBackground).clickable(onClick = onClick)) {
        // Until a cover arrives, or if it stays blank, the tile shows only its title on the grid
        // background colour.
        if (cover.isNotBlank()) GlideImage(cover, "", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(10.dp))
    }
}

/** One cover, title and subtitle row. */
@OptIn(ExperimentalGlideComposeApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun ResultRow(
    coverUri: String,
    title: String,
    subtitle: String,
    explicit: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A null onLongClick adds no long-press handling. The default ripple stays on, unlike in
    // DetailSongRow.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlideImage(
            coverUri, "", Modifier.size(55.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
        )
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (explicit) {
                    ExplicitBadge()
                    Spacer(Modifier.width(4.dp))
                }
                Text(subtitle, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Fills ResultRow from the song's cover, title and explicit flag, with the caller choosing the
 * subtitle.
 */
@Composable
internal fun SongResultRow(song: SongsModel, subtitle: String, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) =
    ResultRow(song.coverUri, song.title, subtitle, song.explicit, onLongClick, onClick)
