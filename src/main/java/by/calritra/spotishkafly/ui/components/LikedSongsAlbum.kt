/*
 * Shows the user's liked songs as a scrolling list under a header tinted from the cover of the
 * "Liked Songs" album. LikedSongsScreen reads the liked ids from preferences and rebuilds the
 * sorted song list in a LaunchedEffect keyed on the view model's likeState and the sort settings.
 * It passes that MutableState, together with labels already resolved, to LikedSongsContent.
 * LikedSongsContent draws the header with queue and play actions, then one row per song. Taps
 * start playback through AlbumViewModel and SongPlayer, and swipes queue a song next through
 * PlayerViewModel. Toggling a like writes preferences, calls SpotifySync and flips likeState, so
 * the screen rebuilds the list.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LikedSongsSortOption
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.getLikedSongIds
import by.calritra.spotishkafly.data.preferences.getSongsByIds
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.data.preferences.removeLikedSongId
import by.calritra.spotishkafly.di.Palette
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.AlbumViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import noxid.fox.sckit.VMPPBridge

@OptIn(ExperimentalGlideComposeApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LikedSongsScreen(
    albumsModel: List<AlbumsModel>,
    songs: List<SongsModel>,
    navController: NavController,
    sortOption: LikedSongsSortOption = LikedSongsSortOption.TITLE,
    sortDescending: Boolean = false,
) {
    // The context is also passed down to LikedSongsContent, which uses it for preferences, toasts,
    // SongPlayer and SpotifySync.
    val context = LocalContext.current
    val viewModel: AlbumViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()

    // Find the LIKED SONGS album
    val likedSongsAlbum = albumsModel.filter { it.name == "Liked Songs" }

    // Ids of liked songs stored in preferences
    val likedSongIds = context.getLikedSongIds()
    // This starts empty, so on the first frame the count label reads zero songs and both header
    // actions are hidden until the effect below fills the list.
    val likedSongs = remember { mutableStateOf<List<SongsModel>>(emptyList()) }
    var dominantColor by remember { mutableStateOf(AppBackground) }
    val labelLikedSongs = stringResource(R.string.liked_songs_title)
    // stringResource fills the format argument with the literal text "%s", so the label keeps a
    // slot that format(song.title) fills later in the swipe handler. For a resource "%1$s will
    // play next", this gives "%s will play next", and then "Song A will play next".
    val labelSongWillPlayNextFmt = stringResource(R.string.song_will_play_next, "%s")

    val palette = Palette()
    // The cover of the album named exactly "Liked Songs"; without one the header shows the
    // placeholder and keeps AppBackground.
    val likedSongsCoverUri = likedSongsAlbum.firstOrNull()?.coverUri.orEmpty()
    // The callback writes into dominantColor, which recomposes the screen with that colour at the
    // top of the header gradient.
    palette.extractSecondColorFromCoverUrl(context, likedSongsCoverUri) { dominantColor = it }

    val like = viewModel.likeState.value
    // sortOption and sortDescending are also keys, so a change in sort settings reorders the list
    // without any like being toggled.
    LaunchedEffect(like, sortOption, sortDescending) {
        // Keyed on likeState, so this reruns whenever a like is toggled; likedSongIds is read
        // again on each recomposition, so the rebuilt list reflects the ids currently stored in
        // preferences, in the chosen order.
        likedSongs.value = getSongsByIds(likedSongIds, songs).let { liked ->
            // DATE keeps the order songs come in, newest saved first.
            when (sortOption) {
                // For DATE the direction flag is applied here and not by the shared step below:
                // descending keeps the incoming order, and ascending reverses it.
                LikedSongsSortOption.DATE -> if (sortDescending) liked else liked.reversed()
                // The last step reverses every non-DATE sort when descending. For example, titles
                // sorted to [A, B, C] become [C, B, A].
                LikedSongsSortOption.TITLE -> liked.sortedBy { it.title }
                LikedSongsSortOption.ARTIST -> liked.sortedBy { it.singer }
                LikedSongsSortOption.ALBUM -> liked.sortedBy { it.album }
            }.let { if (sortDescending && sortOption != LikedSongsSortOption.DATE) it.reversed() else it }
        }
    }
    // Both counts come from the current list size, so they update each time the effect replaces
    // likedSongs.value.
    val labelLikedSongsCount = stringResource(R.string.liked_songs_count, likedSongs.value.size)
    val labelAddedToQueue = stringResource(R.string.liked_songs_added_to_queue, likedSongs.value.size)
    // The top bar is transparent and holds only a back arrow, so the gradient header shows through
    // behind it.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                navigationIcon = {
                    val interactionSource = remember { MutableInteractionSource() }
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        stringResource(R.string.action_back),
                        modifier = Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // navigateUp returns to the previous destination on the back stack,
                            // and the click has no ripple because indication is null.
                            navController.navigateUp()
                        },
                        tint = Color.White
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        LikedSongsContent(
            innerPadding,
            dominantColor,
            likedSongsAlbum,
            labelLikedSongs,
            labelLikedSongsCount,
            playerViewModel,
            context,
            labelAddedToQueue,
            viewModel,
            likedSongs,
            labelSongWillPlayNextFmt
        )
    }
}

/**
 * Draws the screen body from values the caller has already resolved. likedSongs is the same
 * MutableState that LikedSongsScreen's effect writes, so every read of likedSongs.value here
 * recomposes when the list is rebuilt.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun LikedSongsContent(
    innerPadding: PaddingValues,
    dominantColor: Color,
    likedSongsAlbum: List<AlbumsModel>,
    labelLikedSongs: String,
    labelLikedSongsCount: String,
    playerViewModel: PlayerViewModel,
    context: Context,
    labelAddedToQueue: String,
    viewModel: AlbumViewModel,
    likedSongs: MutableState<List<SongsModel>>,
    labelSongWillPlayNextFmt: String
) {
    // Every row is composed inside one verticalScroll Column, not a lazy list, so all liked songs
    // are laid out at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
    ) {
        // The gradient starts 100 px above the header's top edge, so even the top row of pixels is
        // already partly blended from dominantColor toward AppBackground.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(380.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            dominantColor,
                            AppBackground,
                        ),
                        startY = -100f
                    )
                ),
            verticalArrangement = Arrangement.Center
        ) {
            // Padding on an empty Spacer gives it 50 dp of height, which is 25 dp above and 25 dp
            // below.
            Spacer(
                modifier = Modifier.padding(25.dp)
            )
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // This uses the same cover as the colour extraction. An empty model, when no album
                // matches, falls back to the placeholder drawable.
                GlideImage(
                    model = likedSongsAlbum.firstOrNull()?.coverUri.orEmpty(),
                    contentDescription = stringResource(R.string.album_cover),
                    modifier = Modifier.size(180.dp),
                    failure = placeholder(R.drawable.placeholder),
                )
            }
            // This spacer takes up 40 dp, which is 20 dp of padding on each side.
            Spacer(
                modifier = Modifier
                    .padding(20.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 25.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.width(200.dp)) {
                    Text(
                        text = labelLikedSongs,
                        modifier = Modifier,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp,
                    )
                    Text(
                        text = labelLikedSongsCount,
                        modifier = Modifier,
                        color = Color.Gray,
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        letterSpacing = 0.sp,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier
                ) {
                    // Add to queue button
                    if (likedSongs.value.isNotEmpty()) {
                        val queueInteractionSource = remember { MutableInteractionSource() }
                        // This adds every liked song to the player queue in the current sorted
                        // order, then shows a toast whose count label was built from the same list
                        // size.
                        Icon(
                            painter = painterResource(R.drawable.ic_queue_add),
                            contentDescription = stringResource(R.string.liked_songs_add_to_queue),
                            modifier = Modifier
                                .size(24.dp)
                                .clickable(
                                    interactionSource = queueInteractionSource,
                                    indication = null
                                ) {
                                    likedSongs.value.forEach { playerViewModel.addToQueue(it) }
                                    Toast.makeText(context, labelAddedToQueue, Toast.LENGTH_SHORT).show()
                                },
                            tint = Color.White
                        )
                    }
                    // Play button, shown while nothing is playing
                    if (!viewModel.currentSongPlayingState.value && likedSongs.value.isNotEmpty()) {
                        val playInteractionSource = remember { MutableInteractionSource() }
                        // The button is shown only while currentSongPlayingState is false, and
                        // only when the list is non-empty. The non-empty check keeps the index-0
                        // reads below in range.
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(100.dp))
                                .background(Color.White)
                                .clickable(
                                    interactionSource = playInteractionSource,
                                    indication = null
                                ) {
                                    // The whole sorted list becomes the queue first, so position 0
                                    // passed to updateSongState refers to the same song that
                                    // SongPlayer then plays.
                                    viewModel.updateQueue(likedSongs.value)
                                    viewModel.updateSongState(
                                        likedSongs.value[0].coverUri,
                                        likedSongs.value[0].title,
                                        likedSongs.value[0].singer,
                                        true,
                                        likedSongs.value[0].id,
                                        0,
                                        labelLikedSongs,
                                    )
                                    // The route string "song/<id>" is built from the same first
                                    // song whose url is played.
                                    SongPlayer.playSong(
                                        likedSongs.value[0].url,
                                        context,
                                        "song/${likedSongs.value[0].id}",
                                    )
                                }
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.play_svgrepo_com),
                                contentDescription = stringResource(R.string.action_play),
                                modifier = Modifier.size(25.dp),
                                tint = Color.Black
                            )
                        }
                    }
                }
            }
        }
        if (likedSongs.value.isNotEmpty()) {
            // Each index is read back through likedSongs.value[i] and not through the lambda's
            // item, so handlers that run later read whatever list is current at that time.
            likedSongs.value.forEachIndexed { i, _ ->
                // Keyed on the song, so a row's state stays with its song when the list reloads.
                var isLiked by remember(likedSongs.value[i].id) {
                    // The initial like state is read from preferences with the song id as a
                    // string, the same key form that the tap handler writes.
                    mutableStateOf(context.isSongLiked(likedSongs.value[i].id.toString()))
                }
                // Keyed on the id like isLiked, so an open sheet belongs to its song rather than
                // to a list position.
                var showSheet by remember(likedSongs.value[i].id) { mutableStateOf(false) }
                if (showSheet) {
                    // The sheet gets a dismiss callback that clears showSheet, and a callback that
                    // lets it set this row's isLiked.
                    SavedInSheet(
                        likedSongs.value[i],
                        context,
                        { showSheet = false },
                        { isLiked = it }
                    )
                }
                val songId = likedSongs.value[i].id
                // The row whose id equals the view model's current song id is highlighted in
                // AppPalette.
                val titleColor = if (songId == viewModel.currentSongId.value) {
                    AppPalette
                } else {
                    Color.White
                }
                // Swiping the row queues the song to play next
                SwipeToPlayNextWrapper({
                    // The song is looked up when the swipe fires, so the song queued next is the
                    // one at position i at that moment.
                    val song = likedSongs.value[i]
                    playerViewModel.playNext(song)
                    Toast.makeText(context, labelSongWillPlayNextFmt.format(song.title), Toast.LENGTH_SHORT).show()
                }) {
                    val rowInteractionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AppBackground)
                            .clickable(
                                interactionSource = rowInteractionSource,
                                indication = null
                            ) {
                                // As with the play button, the queue is replaced before
                                // updateSongState gets index i, so i matches the song's position
                                // in the new queue.
                                viewModel.updateQueue(likedSongs.value)
                                viewModel
                                    .updateSongState(
                                        likedSongs.value[i].coverUri,
                                        likedSongs.value[i].title,
                                        likedSongs.value[i].singer,
                                        true,
                                        likedSongs.value[i].id,
                                        i,
                                        labelLikedSongs,
                                    )
                                SongPlayer.playSong(
                                    likedSongs.value[i].url,
                                    context,
                                    "song/${likedSongs.value[i].id}",
                                )
                            }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.width(280.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The cover is cropped to a 50 dp square, and the placeholder shows
                            // both while loading and on failure.
                            GlideImage(
                                model = likedSongs.value[i].coverUri,
                                contentDescription = "",
                                modifier = Modifier.padding(end = 10.dp).size(50.dp),
                                contentScale = ContentScale.Crop,
                                loading = placeholder(R.drawable.placeholder),
                                failure = placeholder(R.drawable.placeholder),
                            )
                            Column {
                                Text(
                                    text = likedSongs.value[i].title,
                                    color = titleColor,
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 14.sp,
                                )
                                Text(
                                    text = likedSongs.value[i].singer,
                                    color = Color.Gray,
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        val likeInteractionSource = remember { MutableInteractionSource() }
                        // The icon is chosen from the row's local isLiked state, not from the list
                        // it belongs to.
                        Icon(
                            painter = if (isLiked) {
                                painterResource(R.drawable.added)
                            } else {
                                painterResource(R.drawable.ic_add)
                            },
                            contentDescription = stringResource(R.string.action_like_song),
                            // Long press opens the saved-in sheet, a tap toggles the like
                            modifier = Modifier.size(20.dp).combinedClickable(
                                interactionSource = likeInteractionSource,
                                indication = null,
                                onLongClick = { showSheet = true },
                                onClick = {
                                    if (isLiked) {
                                        // The tap branches on isLiked to remove or add the id in
                                        // preferences. It then sends the opposite state to
                                        // SpotifySync for the track's spotifyTrackId and flips
                                        // likeState, which reruns LikedSongsScreen's effect.
                                        context.removeLikedSongId(songId.toString())
                                    } else {
                                        context.addLikedSongId(songId.toString())
                                    }
                                    SpotifySync.setTrackSaved(context, likedSongs.value[i].spotifyTrackId, !isLiked)
                                    viewModel.updateLikeState(!viewModel.likeState.value)
                                }
                            ),
                            tint = Color.LightGray
                        )
                    }
                }
            }
        }
        // This adds 160 dp of empty space below the last row, 80 dp of padding on each side of the
        // spacer.
        Spacer(
            modifier = Modifier.padding(80.dp)
        )
    }
}
