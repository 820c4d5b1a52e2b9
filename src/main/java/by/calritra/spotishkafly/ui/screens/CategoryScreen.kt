/*
 * Shows one category's playlists under a header row with a back button and the passed title. The
 * screen asks CategoryViewModel to load by genreSlug, then renders whatever Response its playlists
 * flow holds: a loader, the error text, or one row per playlist built by LibraryItemContent.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.ui.components.Loader
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.viewmodel.CategoryViewModel

/** A browse category: its title and its playlists, each opening its playlist. */
@Composable
fun CategoryScreen(navController: NavController, genreSlug: String, genreTitle: String) {
    val categoryViewModel: CategoryViewModel = hiltViewModel()
    // Keyed on genreSlug, so load runs on first composition and again only when the slug changes.
    // Without the effect it would run on every recomposition.
    LaunchedEffect(genreSlug) { categoryViewModel.load(genreSlug) }
    // collectAsState turns the flow into Compose state, so each new Response recomposes the list.
    val playlists by categoryViewModel.playlists.collectAsState()

    LazyColumn(Modifier.fillMaxSize().background(AppBackground)) {
        item {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                }
                Text(genreTitle, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Binding to a local val gives the when a stable value to smart-cast; the delegated
        // playlists property can't be smart-cast.
        when (val response = playlists) {
            is Response.Loading -> item { Loader() }
            is Response.Error -> item { Text(response.error, color = Color.Gray, modifier = Modifier.padding(16.dp)) }
            is Response.Success -> {
                // LibraryItemContent is built once for the whole list and then called per index
                // with the item scope. An empty list shows only the header.
                val content = LibraryItemContent(response.data, navController)
                items(response.data.size) { index -> content(this, index) }
            }
        }
    }
}
