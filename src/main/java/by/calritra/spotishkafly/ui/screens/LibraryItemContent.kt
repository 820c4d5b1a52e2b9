/*
 * Renders one row of a lazily built library list: a 55 dp artwork tile beside a bold title and a
 * grey subtitle line, with the whole row clickable. A LibraryItemContent is built once with the
 * full entry list and a NavController, then invoked per index from a lazy item scope, and that
 * index selects the entry. The tile is chosen by comparing the entry's spotifyId with two ids
 * resolved when the instance is built. Clicks are handed to OpenLibraryEntryAction together with
 * the entry and the NavController.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.LibraryEntry
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import noxid.fox.sckit.VMPPBridge

/**
 * Because invoke is an operator, an instance can be called like a function once per list index,
 * reusing the same list and controller for every row.
 */
class LibraryItemContent(
    private val items: List<LibraryEntry>,
    private val navController: NavController
) {
    /**
     * Resolved once per instance through VMPPBridge.decryptString and then only compared by
     * equality with item.spotifyId to pick the special artwork tile.
     */
    private val downloadedPlaylistId = VMPPBridge.decryptString(27067)
    private val likedSongsId = VMPPBridge.decryptString(27072)

    @Composable
    @OptIn(ExperimentalGlideComposeApi::class)
    operator fun invoke(scope: LazyItemScope, index: Int){
        // Indexing throws IndexOutOfBoundsException when index is outside 0 until items.size, so
        // callers must pass indices of this same list.
        val item = items[index]
        // Remembered so the same source survives recomposition; with indication = null the click
        // draws no ripple or highlight.
        val interactionSource = remember { MutableInteractionSource() }

        // The click action is remembered with item and navController as keys, so a new action
        // object is built only when the entry or the controller changes.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = remember(item, navController) { OpenLibraryEntryAction(item, navController) }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This check runs first, so the entry with this id always gets the download tile, even
            // if it has a cover image.
            if (item.spotifyId == downloadedPlaylistId) {
                Box(
                    modifier = Modifier
                        .size(55.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(Color(0xFF006450), Color(0xFF00382B))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_download),
                        contentDescription = stringResource(R.string.library_downloaded),
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF1ED760)
                    )
                }
            } else if (item.spotifyId == likedSongsId && item.coverUri.isBlank()) {
                Box(
                    modifier = Modifier
                        .size(55.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(Color(0xFF450AF5), Color(0xFF8E8E93))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = stringResource(R.string.library_liked_songs),
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
            } else {
                // Loads coverUri and shows the placeholder drawable both while loading and when
                // loading fails; Crop fills the square, and corners are 6 dp for playlists and 4
                // dp otherwise.
                GlideImage(
                    model = item.coverUri,
                    contentDescription = "",
                    modifier = Modifier
                        .size(55.dp)
                        .clip(RoundedCornerShape(if (item.isPlaylist) 6.dp else 4.dp)),
                    contentScale = ContentScale.Crop,
                    failure = placeholder(R.drawable.placeholder),
                    loading = placeholder(R.drawable.placeholder),
                )
            }
            // The 12 dp start padding is the only gap between the artwork and the text column.
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Long names are cut to a single line ending in an ellipsis, so every row keeps
                // the same height.
                Text(
                    text = item.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The phone icon appears only for local entries; the end padding sits inside
                    // the 14 dp size, so the glyph gets 14 - 3 = 11 dp of width.
                    if (item.isLocal) {
                        Icon(
                            imageVector = Icons.Default.PhoneAndroid,
                            contentDescription = stringResource(R.string.library_local_files),
                            modifier = Modifier
                                .size(14.dp)
                                .padding(end = 3.dp),
                            tint = Color(0xFF1ED760)
                        )
                    }
                    // The subtitle is also limited to one line, so it takes whatever width is left
                    // after the optional icon.
                    Text(
                        text = item.subtitle,
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
