/*
 * Builds the library screen from two view-model flows, library entries and followed artists, each
 * unwrapped from its Response and passed through the view model's visibleEntries and
 * visibleArtists. The header, filter chips and sort menu write straight back into view-model
 * properties, and those same properties are remember keys, so any change recomputes both lists and
 * redraws the body. The body is chosen in a fixed order: loading, error, empty, then a
 * three-column grid or a list, and both layouts begin with the device entries. A local flag opens
 * a dialog that creates a playlist through the view model.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.ProfileCache
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.ArtistsModel
import by.calritra.spotishkafly.data.entity.LibraryEntry
import by.calritra.spotishkafly.data.preferences.LibrarySortOption
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.navigation.playlistRoute
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.GridBackground
import by.calritra.spotishkafly.ui.viewmodel.LibraryFilter
import by.calritra.spotishkafly.ui.viewmodel.LibraryViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import noxid.fox.sckit.VMPPBridge

/**
 * Opens a library entry: the built-in Downloaded and Liked Songs entries their screens, a
 * playlist (local or Spotify) its playlist, an album its album.
 */
internal fun openLibraryEntry(entry: LibraryEntry, navController: NavController) {
    // The first two checks run before isPlaylist, so an entry whose spotifyId matches either fixed
    // id from VMPPBridge opens its own route even if it is also flagged as a playlist. Any other
    // entry is a playlist or an album, and albums are routed by name and artists, not by id.
    navController.navigate(
        when {
            entry.spotifyId == VMPPBridge.decryptString(27067) -> Routes.Downloads.route
            entry.spotifyId == VMPPBridge.decryptString(27072) -> Routes.Liked.route
            entry.isPlaylist -> playlistRoute(entry.spotifyId, entry.name)
            else -> albumRoute(entry.name, entry.artists)
        }
    )
}

/**
 * The library: the account, filters and sort, the built-in entries, local files and listening
 * history, then playlists, albums and followed artists as a list or a grid.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun LibraryScreen(navController: NavController) {
    // hiltViewModel scopes the view model to the current navigation destination, so filter, sort
    // and view mode persist while this destination stays on the back stack.
    val libraryViewModel: LibraryViewModel = hiltViewModel()
    val context = LocalContext.current
    // collectAsState recomposes the screen each time the flow emits a new Response.
    val entriesResponse by libraryViewModel.entries.collectAsState()
    val artistsResponse by libraryViewModel.artists.collectAsState()
    var creating by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    // These are read during composition so that they can act as remember keys below, where a new
    // value forces the lists to be rebuilt.
    val filter = libraryViewModel.filter
    val sortOption = libraryViewModel.sortOption
    val sortDescending = libraryViewModel.sortDescending
    // Filtered and sorted again only when the lists or the choices change.
    val entries = remember(entriesResponse, filter, sortOption, sortDescending) {
        // Loading or Error gives an empty list here, which is harmless because the body checks
        // those states for entries before it tests for emptiness.
        libraryViewModel.visibleEntries((entriesResponse as? Response.Success)?.data.orEmpty())
    }
    val artists = remember(artistsResponse, filter, sortOption, sortDescending) {
        // Only entriesResponse drives the loader and error text, so an artists Loading or Error
        // state simply counts as no artists.
        libraryViewModel.visibleArtists((artistsResponse as? Response.Success)?.data.orEmpty())
    }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null profile image URL becomes an empty string, and the same placeholder is used
            // while loading and on failure, so the avatar slot is never blank.
            GlideImage(
                ProfileCache.imageUrl.orEmpty(), stringResource(R.string.library_account), Modifier.size(36.dp).clip(CircleShape),
                contentScale = ContentScale.Crop, loading = placeholder(R.drawable.placeholder), failure = placeholder(R.drawable.placeholder)
            )
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(stringResource(R.string.library_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                ProfileCache.name?.let { Text(it, color = Color.Gray, fontSize = 12.sp) }
            }
            // The flag only opens the dialog further down, which does the actual creating.
            IconButton(onClick = { creating = true }) {
                Icon(Icons.Default.Add, stringResource(R.string.library_create_playlist_title), tint = Color.White)
            }
            IconButton(onClick = { libraryViewModel.toggleGridView() }) {
                // The icon shows the layout a tap switches to, so grid mode shows the list icon.
                if (libraryViewModel.gridView) Icon(Icons.Default.ViewList, stringResource(R.string.library_show_as_list), tint = Color.White)
                else Icon(Icons.Default.GridView, stringResource(R.string.library_show_as_grid), tint = Color.White)
            }
            IconButton(onClick = { navController.navigate(Routes.Settings.route) }) {
                Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.library_account_settings), tint = Color.White)
            }
        }
        LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The clear chip appears only while a filter is set, and it is never drawn as
            // selected.
            if (libraryViewModel.filter != null) item {
                FilterChip(false, { libraryViewModel.filter = null }, { Text(stringResource(R.string.library_clear_filters)) })
            }
            // Tapping a chip sets that filter, and tapping the chip that is already selected keeps
            // it set, so only the clear chip removes a filter.
            items(LibraryFilter.entries) { option ->
                FilterChip(libraryViewModel.filter == option, { libraryViewModel.filter = option }, { Text(stringResource(option.labelRes)) })
            }
        }
        Box(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = { sortMenu = true }) {
                Icon(Icons.Default.Sort, stringResource(R.string.library_sort_by), tint = Color.White)
                // The label reflects both the option and its direction, so it changes when only
                // the direction flips.
                Text(libraryViewModel.sortOption.getDescriptiveLabel(context, libraryViewModel.sortDescending), color = Color.White)
            }
            DropdownMenu(sortMenu, { sortMenu = false }) {
                LibrarySortOption.entries.forEach { option ->
                    DropdownMenuItem({ Text(stringResource(option.labelRes)) }, {
                        // Choosing the current option again turns its direction around.
                        libraryViewModel.sortDescending = if (option == libraryViewModel.sortOption) !libraryViewModel.sortDescending
                            else option == LibrarySortOption.RECENTS
                        // The option is assigned after the direction because the direction line
                        // compares against the previous option. With this order, choosing RECENTS
                        // again while it is descending flips it to ascending, and switching from
                        // RECENTS to another option makes that option ascending. If the two
                        // assignments were swapped, the comparison would always match and every
                        // choice would just toggle the direction.
                        libraryViewModel.sortOption = option
                        sortMenu = false
                    })
                }
            }
        }
        when {
            // The order of the branches matters: an empty list during loading would otherwise show
            // the no-items hint instead of the loader.
            entriesResponse is Response.Loading -> Loader()
            entriesResponse is Response.Error -> Text(stringResource(R.string.library_load_error), color = Color.Gray, modifier = Modifier.padding(16.dp))
            // The hint appears only when both lists are empty, so the device entries are hidden as
            // well in that case.
            entries.isEmpty() && artists.isEmpty() -> Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.library_no_items_found), color = Color.White, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.library_no_items_hint), color = Color.Gray)
            }
            libraryViewModel.gridView -> LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // maxLineSpan lets the device entries take the whole row, above the three columns.
                item(span = { GridItemSpan(maxLineSpan) }) { DeviceEntries(navController) }
                // Lazy grid keys must be unique across the whole grid, and entry keys are the
                // spotifyId of each entry.
                libraryGridItems(entries, { (it as LibraryEntry).spotifyId }) { index -> LibraryGridItemContent(entries, navController)(this, index) }
                // Artist keys get an "artist:" prefix to keep them apart from entry keys in the
                // same grid.
                libraryGridItems(artists, { "artist:" + (it as ArtistsModel).id }) { index ->
                    with(LibraryArtistItem(artists, navController)) { invoke(index) }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The list layout passes no keys, so its rows are tracked by position only.
                item { DeviceEntries(navController) }
                // Each content object is built once per pass over this lambda and shared by every
                // row, each of which calls it with its own item scope and index.
                val rowContent = LibraryItemContent(entries, navController)
                items(entries.size) { index -> rowContent(this, index) }
                // The followed-artists heading appears only when at least one artist remains after
                // filtering.
                if (artists.isNotEmpty()) item {
                    Text(stringResource(R.string.library_followed_artists), color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                }
                val artistContent = ArtistItemContent(artists, navController)
                items(artists.size) { index -> artistContent(this, index) }
            }
        }
    }
    // The name state lives inside this branch, so it leaves composition when the dialog closes and
    // starts empty every time the dialog opens.
    if (creating) {
        var name by remember { mutableStateOf("") }
        // Create is enabled only for a non-blank name, creates the playlist and closes the dialog,
        // while Cancel or a tap outside closes it without creating.
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text(stringResource(R.string.library_create_playlist_title)) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, placeholder = { Text(stringResource(R.string.library_create_playlist_hint)) }) },
            confirmButton = {
                TextButton(onClick = { libraryViewModel.createPlaylist(name); creating = false }, enabled = name.isNotBlank()) {
                    // The same dialog title resource also serves as the content description of the
                    // header's add button.
                    Text(stringResource(R.string.library_create_playlist_button))
                }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text(stringResource(R.string.library_cancel_button)) } }
        )
    }
}

/** One cell a grid item, keyed by [key]; cells hold no content type of their own. */
private fun LazyGridScope.libraryGridItems(
    list: List<Any?>,
    key: (Any?) -> Any,
    content: @Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.(Int) -> Unit,
) = items(
    list.size,
    LibraryGridKeys(key, list),
    LibraryGridSpans({ _, _ -> GridItemSpan(1) }, list),
    LibraryGridContentTypes(LibraryGridDefaultContentType, list),
    content,
)

/** The device's own entries: local files and the listening history. */
@Composable
private fun DeviceEntries(navController: NavController) = Column {
    // Each device entry navigates to a fixed route and takes no data from the view model.
    DeviceEntry(Icons.Default.PhoneAndroid, R.string.library_local_files, R.string.library_local_files_desc) {
        navController.navigate(Routes.LocalFiles.route)
    }
    DeviceEntry(Icons.Default.DateRange, R.string.library_listening_history, R.string.library_listening_history_desc) {
        navController.navigate(Routes.History.route)
    }
}

/**
 * Draws one tappable row with a rounded icon tile and two lines of text, used for the local files
 * and history entries.
 */
@Composable
private fun DeviceEntry(icon: ImageVector, titleRes: Int, descriptionRes: Int, onClick: () -> Unit) {
    // clickable is applied before padding, so the tap area includes the padding around the row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(55.dp).clip(RoundedCornerShape(6.dp)).background(GridBackground), contentAlignment = Alignment.Center) {
            // The icon has no content description because the title text next to it already labels
            // the row.
            Icon(icon, null, tint = Color(0xFF1ED760))
        }
        Column(Modifier.padding(start = 12.dp)) {
            Text(stringResource(titleRes), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(descriptionRes), color = Color.Gray, fontSize = 12.sp)
        }
    }
}
