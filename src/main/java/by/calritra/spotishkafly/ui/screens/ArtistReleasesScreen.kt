/*
 * Lists an artist's releases in two titled groups, loaded by ArtistViewModel for the given id. A
 * loader row or an error row shows while no data has arrived.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.navigation.albumRoute
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.viewmodel.ArtistViewModel

/** Every album and single of the artist, albums first; each opens its album. */
@Composable
fun ArtistReleasesScreen(navController: NavController, artistId: String) {
    val artistViewModel: ArtistViewModel = hiltViewModel()
    // Reloads only when artistId changes.
    LaunchedEffect(artistId) { artistViewModel.loadReleases(artistId) }
    val response by artistViewModel.releases.collectAsState()
    // partition puts exact "single" matches first, so singles gets those and albums gets every
    // other type, blank ones included; before Success both are empty.
    val (singles, albums) = ((response as? Response.Success)?.data ?: emptyList()).partition { it.type == "single" }

    LazyColumn(modifier = Modifier.fillMaxSize().background(AppBackground).statusBarsPadding()) {
        item { BackArrow(navController) }
        when (val r = response) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { ErrorText(r.error) }
            is Response.Success -> Unit
        }
        // Fixes the order as albums, then singles; a group with no entries is skipped together
        // with its title.
        for ((title, releases) in listOf(R.string.albums_section_title to albums, R.string.singles_and_eps to singles)) {
            if (releases.isEmpty()) continue
            item { SectionTitle(stringResource(title)) }
            // The album is opened by its name and artists, not by an id.
            items(releases) { album -> ReleaseRow(album) { navController.navigate(albumRoute(album.name, album.artists)) } }
        }
        // Ends the list with 130dp of empty space after the groups.
        item { Spacer(modifier = Modifier.height(130.dp)) }
    }
}
