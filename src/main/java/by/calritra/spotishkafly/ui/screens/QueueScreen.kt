/*
 * Shows the player's queue. The queue and the current song id are read from PlayerViewModel, and
 * the list is split into the playing song and the songs after it. The playing song gets a fixed
 * row with no action. The upcoming songs fill a LazyColumn keyed by song id, and each row's
 * content comes from QueueItemContent. That object receives the remembered drag state, the row
 * height in pixels, the queue, the context and the nav controller. QueueScreenSingletons keeps the
 * swipe background lambda as a single shared instance.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder

/**
 * One value sets both the drawn height of QueueRow and the pixel height passed to the item
 * content, so changing it keeps the two in step.
 */
private val QueueRowHeight = 64.dp

/** The playing song, then the songs after it: tap plays and closes, swipe removes, long-drag reorders. */
@Composable
fun QueueScreen(navController: NavController) {
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    val queue = playerViewModel.queue
    val currentId = playerViewModel.currentSongId.value
    // indexOfFirst gives -1 when the current id is not in the queue. In a five-song queue with the
    // current song at index 2, upcoming holds the songs at 3 and 4. At -1, drop(0) makes the whole
    // queue upcoming, and getOrNull(-1) hides the now-playing section.
    val currentIndex = queue.value.indexOfFirst { it.id == currentId }
    val upcoming = queue.value.drop(currentIndex + 1)
    // Starts at -1, with the offset at 0f. Both are remembered across recompositions and reach
    // every upcoming row only through QueueItemContent.
    val draggingId = remember { mutableIntStateOf(-1) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Converts the 64dp row height with the current density; at a density of 2.75 that gives
    // 176px.
    val rowHeightPx = with(LocalDensity.current) { QueueRowHeight.toPx() }
    val itemContent = QueueItemContent(upcoming, playerViewModel, draggingId, dragOffset, queue, context, navController, rowHeightPx, upcoming)

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.navigateUp() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back), tint = Color.White)
            }
            Text(stringResource(R.string.player_queue), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        queue.value.getOrNull(currentIndex)?.let { current ->
            SectionTitle(stringResource(R.string.player_now_playing))
            // The playing row gets an empty onClick, so tapping it does nothing. isCurrent = true
            // draws its title in the accent colour.
            QueueRow(current, true, {}, Modifier)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys are song ids, so a row's state follows its song when the order changes.
            // LazyColumn requires unique keys, so the same id twice among upcoming songs would
            // throw.
            items(upcoming.size, key = { upcoming[it].id }) { index -> itemContent(this, index) }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/** One song of the queue; the playing one is drawn in the accent colour. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
internal fun QueueRow(song: SongsModel, isCurrent: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier is applied first. Its offset or gesture modifiers therefore act on the
    // whole fixed-height row, including the background and click area.
    Row(
        modifier
            .fillMaxWidth()
            .height(QueueRowHeight)
            .background(AppBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The same placeholder is shown while the cover loads and if loading fails.
        GlideImage(
            model = song.coverUri,
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.placeholder),
            failure = placeholder(R.drawable.placeholder),
        )
        Column(Modifier.weight(1f)) {
            Text(song.title, color = if (isCurrent) AppPalette else Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.singer, color = Color.Gray, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Holding the lambda in an object creates it once, so every swipe gets the same instance. It draws
 * a red box with the delete icon at its end edge.
 */
internal object QueueScreenSingletons {
    /** Behind a row being swiped away. */
    val swipeBackground: @Composable RowScope.() -> Unit = {
        Box(Modifier.fillMaxSize().background(Color(0xFFB3261E)).padding(horizontal = 24.dp), contentAlignment = Alignment.CenterEnd) {
            Icon(Icons.Filled.Delete, contentDescription = null, tint = Color.White)
        }
    }
}
