/*
 * Draws one tile of a library grid: a square artwork area, a bold one-line name and a subtitle
 * row. An instance holds the entry list and the NavController, and the grid calls it with an index
 * that picks the entry. Tapping the tile runs an OpenLibraryEntryAction built from that entry and
 * the controller. The artwork depends on how the entry's spotifyId compares with two ids read from
 * VMPPBridge.decryptString: a download tile, a liked-songs gradient, or a cover loaded by Glide.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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

class LibraryGridItemContent(
    private val items: List<LibraryEntry>,
    private val navController: NavController,
) {

    @OptIn(ExperimentalGlideComposeApi::class)
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val entry = items[index]
        // A null indication means no ripple is drawn on tap, and the interaction source is
        // remembered so it stays the same across recompositions.
        Column(
            Modifier.clickable(
                remember { MutableInteractionSource() }, null,
                onClick = remember(entry, navController) {
                    // Keying remember on entry and navController builds a new action only when one
                    // of them changes, so the click handler keeps its identity across
                    // recompositions.
                    OpenLibraryEntryAction(entry, navController)
                }
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branches are checked in order, so a downloads id match wins even when the entry has
            // a cover. A liked-songs entry whose coverUri is not blank falls through to the cover
            // image.
            when {
                // Downloaded tracks tile
                entry.spotifyId == downloadsId -> {
                    // fillMaxWidth with aspectRatio(1f) gives a square as wide as the grid cell,
                    // the same size as the cover branch, so tiles line up.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Brush.linearGradient(listOf(Color(0xFF006450), Color(0xFF00382B)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_download),
                            stringResource(R.string.library_downloaded),
                            Modifier.size(32.dp), Color(0xFF1ED760)
                        )
                    }
                }
                // Liked songs tile without its own cover
                entry.spotifyId == likedSongsId && entry.coverUri.isBlank() -> {
                    // This is used only when coverUri is empty or whitespace; the gradient and
                    // heart icon stand in for the missing cover.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Brush.linearGradient(listOf(Color(0xFF450AF5), Color(0xFF8E8E93)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Favorite, stringResource(R.string.library_liked_songs), Modifier.size(32.dp), Color.White)
                    }
                }
                else -> {
                    // Playlists get 6.dp corners like the special tiles, and other entries get
                    // 4.dp. The placeholder shows both while loading and on failure, so a bad URI
                    // still leaves a square tile.
                    GlideImage(
                        entry.coverUri, "", Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(if (entry.isPlaylist) 6.dp else 4.dp)),
                        contentScale = ContentScale.Crop,
                        loading = placeholder(R.drawable.placeholder),
                        failure = placeholder(R.drawable.placeholder)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // One line with an ellipsis keeps every tile's name row the same height.
            Text(
                entry.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                if (entry.isLocal) {
                    // The padding comes after size(12.dp), so the 3.dp gap is taken from inside
                    // the 12.dp box: the icon draws 9.dp wide and the row advances 12.dp.
                    Icon(Icons.Default.PhoneAndroid, stringResource(R.string.library_local_files), Modifier.size(12.dp).padding(end = 3.dp), Color(0xFF1ED760))
                }
                Text(
                    entry.subtitle, color = Color.Gray, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

    /**
     * This is a getter, so decryptString runs on every read. The when block reads it only after
     * the downloads check fails.
     */
    private val likedSongsId get() = VMPPBridge.decryptString(27072)

    /**
     * This is also a getter, called once per composition of each tile by the first when branch.
     */
    private val downloadsId get() = VMPPBridge.decryptString(27067)

}
