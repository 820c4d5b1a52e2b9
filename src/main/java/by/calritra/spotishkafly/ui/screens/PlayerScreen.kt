/*
 * Shows the full player for the current song, using values read from PlayerViewModel. SongPlayer
 * is polled every 300 ms for position and duration, and that position drives the seek slider, the
 * time labels and the lyric highlight. Local boolean flags decide which sheet or dialog is shown,
 * and each one's dismiss lambda clears its own flag. When a canvas URL is found for the track, a
 * looping silent video replaces the cover pager. The lyrics sheet slides over the player by
 * keeping a pixel offset, moved by nested scroll and animated through an Animatable by slideTo;
 * cancelRunningAnimation and jumpTo are its helpers for touches and line taps.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.api.SpotifyTokenProvider
import by.calritra.spotishkafly.data.entity.LyricLine
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.data.preferences.removeLikedSongId
import by.calritra.spotishkafly.di.Palette
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.components.CanvasMedia
import by.calritra.spotishkafly.ui.components.CustomSlider
import by.calritra.spotishkafly.ui.components.DevicesSheetItemContent
import by.calritra.spotishkafly.ui.components.Snackbar
import by.calritra.spotishkafly.ui.components.SongOptionsSheet
import by.calritra.spotishkafly.ui.components.refreshDevices
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.utils.AudioDeviceHelper
import by.calritra.spotishkafly.ui.utils.AudioDeviceItem
import by.calritra.spotishkafly.ui.viewmodel.AlternativeSearchViewModel
import by.calritra.spotishkafly.ui.viewmodel.LyricsViewModel
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.obdenix.spotify.Spotify
import com.obdenix.spotify.SpotifyCanvas
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The full player, shown as a dialog over the app: cover pager over the queue (or the track's
 * canvas video), the song, like, seek, previous/play/next, the output device, the queue, the song
 * options, the stream-resolution log, the lyrics sheet and the song's alternative stream.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun PlayerScreen(navController: NavController) {
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The queue, the current id, the playing flag and the cover are read once per composition and
    // handed down, so children see the same snapshot.
    val queue = playerViewModel.queue.value
    val songId = playerViewModel.currentSongId.value
    val playing = playerViewModel.currentSongPlayingState.value
    val coverUri = playerViewModel.currentSongCoverUri.value
    // When the current id is not in the queue, for example with an empty queue, a SongsModel is
    // built from the view model's separate title, album, singer and cover fields so the header
    // still shows the song.
    val song = queue.firstOrNull { it.id == songId } ?: SongsModel(
        songId, playerViewModel.currentSongTitle.value, playerViewModel.currentSongAlbum.value,
        playerViewModel.currentSongSinger.value, coverUri, "",
    )

    // The gradient starts flat in AppBackground. Because the effect is keyed on coverUri, a new
    // cover cancels any unfinished extraction and starts a new one that writes through
    // DominantColorUpdater.
    val dominantColor = remember { mutableStateOf(AppBackground) }
    LaunchedEffect(coverUri) { Palette().extractFirstColorFromImageUrl(context, coverUri, DominantColorUpdater(dominantColor)) }

    // This is a local mirror of the stored liked flag, so the heart can flip at once. The same
    // state is also handed to QueuePager.
    val isLiked = remember { mutableStateOf(false) }
    val likeState = playerViewModel.likeState.value
    // The stored flag is re-read when the song changes, and also when likeState changes, which the
    // heart button toggles.
    LaunchedEffect(likeState, songId) { isLiked.value = isSongLiked(context, songId.toString()) }

    val snackbarVisible = remember { mutableStateOf(false) }
    var snackbarMessage by remember { mutableStateOf("") }
    // The effect restarts only when the visible flag changes. A second message while the snackbar
    // shows replaces the text without restarting this effect.
    LaunchedEffect(snackbarVisible.value) { SnackbarAutoHide(snackbarVisible).hide() }
    // The text is set before the visible flag so the snackbar never shows the previous message.
    fun showMessage(message: String) {
        snackbarMessage = message
        snackbarVisible.value = true
    }

    // Position polled every 300 ms while the player shows.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // The loop runs for as long as PlayerScreen stays in composition and is cancelled with it.
    // Each pass writes two states, so the slider, the labels and the lyrics recompose about three
    // times a second. Duration may read 0 before the player knows it, and the slider checks for
    // that.
    LaunchedEffect(Unit) {
        while (true) {
            position = SongPlayer.getCurrentPosition()
            duration = SongPlayer.getDuration()
            delay(300)
        }
    }

    var canvas by remember { mutableStateOf<CanvasMedia?>(null) }
    // The effect is keyed on the track id. The old canvas is dropped first, so a previous song's
    // video never stays up. The fetch is skipped for a blank id or when ensureToken returns false,
    // and it stops when no access token is present. A null URL leaves canvas null, so the pager
    // shows.
    LaunchedEffect(song.spotifyTrackId) {
        canvas = null
        if (song.spotifyTrackId.isNotBlank() && SpotifyTokenProvider.ensureToken(context)) {
            val token = Spotify.accessToken ?: return@LaunchedEffect
            canvas = SpotifyCanvas.getCanvasUrl(song.spotifyTrackId, token)?.let { CanvasMedia(it) }
        }
    }

    var showOptions by remember { mutableStateOf(false) }
    var showLogs by remember { mutableStateOf(false) }
    var showDevices by remember { mutableStateOf(false) }
    var showAlternative by remember { mutableStateOf(false) }
    // This is kept as a MutableState, not a delegate, so LyricsSheet can close itself by writing
    // open.value = false.
    val lyricsOpen = remember { mutableStateOf(false) }

    // The Box lets the lyrics sheet and the snackbar lie over the scrolling column. The gradient
    // runs from the cover's colour down to the app background.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(dominantColor.value, AppBackground)))
            .testTag("player")
    ) {
        // The column scrolls vertically, so content taller than the screen can still be reached.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.navigateUp() }) {
                    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.close), tint = Color.White)
                }
                Text(stringResource(R.string.player_now_playing), color = Color.White, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(onClick = { showOptions = true }) {
                    Icon(Icons.Filled.MoreVert, stringResource(R.string.options_description), tint = Color.White)
                }
            }

            // The delegated var is copied into a local val so it can be smart-cast to non-null.
            // The error callback clears canvas, which brings the cover pager back.
            val media = canvas
            if (media != null) {
                CanvasVideo(media) { canvas = null }
            } else {
                QueuePager(playerViewModel, context, queue, songId, isLiked)
            }

            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(song.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.singer, color = Color.LightGray, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.album, color = Color.Gray, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // These strings are resolved during composition because stringResource cannot be
                // called inside the onClick lambda.
                val addedMessage = stringResource(R.string.player_added_to_liked)
                val removedMessage = stringResource(R.string.player_removed_from_liked)
                // The steps run in order: the stored flag is changed according to the old value,
                // then the local flag flips. Next likeState is toggled, which re-runs the re-read
                // effect; Spotify gets the new value, and the message is chosen from the new
                // value.
                IconButton(onClick = {
                    if (isLiked.value) removeLikedSongId(context, songId.toString()) else addLikedSongId(context, songId.toString())
                    isLiked.value = !isLiked.value
                    playerViewModel.updateLikeState(!likeState)
                    SpotifySync.setTrackSaved(context, song.spotifyTrackId, isLiked.value)
                    showMessage(if (isLiked.value) addedMessage else removedMessage)
                }) {
                    Icon(
                        if (isLiked.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        stringResource(if (isLiked.value) R.string.player_remove_liked else R.string.player_add_liked),
                        tint = if (isLiked.value) AppPalette else Color.White,
                    )
                }
            }

            // The slider works on a fraction of the song. With position 90_000 and duration
            // 180_000 the value is 0.5; dragging to 0.25 seeks to 45_000 ms. Position is set at
            // once so the thumb holds until the next poll. While duration is 0, the slider stays
            // at 0 and drags are ignored.
            CustomSlider(
                value = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                onValueChange = { v -> if (duration > 0) SongPlayer.seekTo((v * duration).toLong()).also { position = (v * duration).toLong() } },
                modifier = Modifier.fillMaxWidth().testTag("seek"),
                valueRange = 0f..1f,
                steps = 0,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Both labels come from the polled values, so they lag the player by up to 300 ms.
                Text(formatTime(position), color = Color.Gray, fontSize = 12.sp)
                Text(formatTime(duration), color = Color.Gray, fontSize = 12.sp)
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Previous and next go through the view model, which gets the context. Play and
                // pause instead call SongPlayer directly.
                IconButton(onClick = { playerViewModel.playPrevious(context) }, modifier = Modifier.testTag("previous")) {
                    Icon(Icons.Filled.SkipPrevious, null, tint = Color.White, modifier = Modifier.size(36.dp))
                }
                // The button toggles from this composition's playing value: it drives SongPlayer
                // and then stores the flipped value in the view model, so the icon follows.
                IconButton(onClick = {
                    if (playing) SongPlayer.pause() else SongPlayer.play()
                    playerViewModel.setPlaying(!playing)
                }, modifier = Modifier.size(64.dp).testTag("playPause")) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        stringResource(if (playing) R.string.action_pause else R.string.action_play),
                        tint = Color.White, modifier = Modifier.size(56.dp),
                    )
                }
                IconButton(onClick = { playerViewModel.playNext(context) }, modifier = Modifier.testTag("next")) {
                    Icon(Icons.Filled.SkipNext, null, tint = Color.White, modifier = Modifier.size(36.dp))
                }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The route label takes the row's spare width, and a tap opens the devices sheet.
                PlayerConnectRow(Modifier.weight(1f).clickable { showDevices = true })
                IconButton(onClick = { showLogs = true }) { Icon(Icons.Filled.Info, stringResource(R.string.player_resolution_trace_log), tint = Color.White) }
                // The queue opens as its own navigation route, not as a sheet inside the player.
                IconButton(onClick = { navController.navigate(Routes.Queue.route) }) {
                    Icon(Icons.AutoMirrored.Filled.List, stringResource(R.string.player_view_queue), tint = Color.White)
                }
            }
            Row {
                TextButton(onClick = { lyricsOpen.value = true }) { Text(stringResource(R.string.lyrics_title), color = AppPalette) }
                TextButton(onClick = { showAlternative = true }) { Text(stringResource(R.string.player_alternative_stream), color = AppPalette) }
            }
        }

        // The sheet is placed after the column inside the Box, so it draws on top. It receives the
        // polled position at every tick.
        if (lyricsOpen.value) LyricsSheet(song, position, lyricsOpen)

        // The snackbar is drawn last, so it shows above the lyrics sheet too.
        if (snackbarVisible.value) Box(Modifier.align(Alignment.BottomCenter)) { Snackbar(snackbarMessage) }
    }

    // These overlays sit outside the Box and open through their flags. The alternative-stream
    // sheet reports through showMessage, so its messages appear in this screen's snackbar.
    if (showOptions) SongOptionsSheet(song, navController, context, onDismiss = { showOptions = false })
    if (showLogs) ResolutionLogDialog(context) { showLogs = false }
    if (showDevices) DevicesSheet(context) { showDevices = false }
    if (showAlternative) AlternativeStreamSheet(song, { showMessage(it) }) { showAlternative = false }
}

/**
 * Minutes are not capped and seconds take two digits. For example, 125_000 gives "2:05" and
 * 3_725_000 gives "62:05".
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** Covers of the queue; a page the user drags to plays that song. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun QueuePager(playerViewModel: PlayerViewModel, context: Context, queue: List<SongsModel>, songId: Int, isLiked: MutableState<Boolean>) {
    // A song that is not in the queue gives -1, which is raised to page 0.
    val currentIndex = queue.indexOfFirst { it.id == songId }.coerceAtLeast(0)
    // The page count is never below 1, so an empty queue still shows one page, filled with the
    // current cover.
    val pagerState = rememberPagerState(initialPage = currentIndex) { queue.size.coerceAtLeast(1) }
    val wasUserDragged = remember { mutableStateOf(false) }
    // Both collectors share wasUserDragged. The first is passed the pager's interactions; the
    // second is passed each new current page, along with the flag, the view model and isLiked.
    LaunchedEffect(pagerState) { pagerState.interactionSource.interactions.collect(WasUserDraggedCollector(wasUserDragged)) }
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.currentPage }.collect(QueueIndexCollector(playerViewModel, context, wasUserDragged, isLiked)) }
    // Songs changed elsewhere (next, previous, the queue) turn the pager without playing anything.
    LaunchedEffect(currentIndex) { if (pagerState.currentPage != currentIndex && currentIndex < pagerState.pageCount) pagerState.scrollToPage(currentIndex) }
    // A page index past the queue only occurs with an empty queue. It then falls back to the view
    // model's current cover.
    HorizontalPager(pagerState, Modifier.fillMaxWidth().testTag("pager")) { page ->
        GlideImage(
            model = queue.getOrNull(page)?.coverUri ?: playerViewModel.currentSongCoverUri.value,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(8.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.placeholder),
            failure = placeholder(R.drawable.placeholder),
        )
    }
}

/** The track's canvas, looped without sound; a playback error falls back to the cover. */
@Composable
private fun CanvasVideo(media: CanvasMedia, onError: () -> Unit) {
    val context = LocalContext.current
    // A new ExoPlayer is built for each canvas. Its HTTP data source sends media.headers on every
    // request for the video. It repeats endlessly with volume 0, so it never mixes with the song,
    // and it starts on its own once prepared.
    val exo = remember(media) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(media.headers)))
            .build().apply {
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f
                setMediaItem(MediaItem.fromUri(media.url))
                prepare()
                playWhenReady = true
            }
    }
    // The effect is keyed on the player. The listener gets onError, and the returned
    // CanvasVideoDisposableEffect is the dispose step, which runs when exo changes or the video
    // leaves composition.
    DisposableEffect(exo) {
        val listener = CanvasVideoPlayerListener(onError)
        exo.addListener(listener)
        CanvasVideoDisposableEffect(exo, listener)
    }
    // The factory runs once per view and hands its TextureView to the player as the video surface.
    // The 9:16 box gives a portrait frame.
    AndroidView(
        factory = { TextureView(it).also(exo::setVideoTextureView) },
        modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f).clip(RoundedCornerShape(8.dp)).testTag("canvas"),
    )
}

/** The current output route; the label follows devices being plugged in or removed. */
@Composable
private fun PlayerConnectRow(modifier: Modifier) {
    val context = LocalContext.current
    // The callback is registered with AudioManager for as long as the row is composed. The route
    // name is refreshed once at the start, so the label is right before any device event.
    // PlayerConnectRowDisposableEffect is the dispose step.
    DisposableEffect(context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val callback = PlayerConnectRowCallback(context)
        audioManager.registerAudioDeviceCallback(callback, null)
        AudioDeviceHelper.updateRouteName(context)
        PlayerConnectRowDisposableEffect(audioManager, callback)
    }
    // The label reads routeName.value during composition, so a change to it redraws the text.
    Text(AudioDeviceHelper.routeName.value, color = AppPalette, fontSize = 13.sp, modifier = modifier.padding(vertical = 12.dp))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DevicesSheet(context: Context, onDismiss: () -> Unit) {
    // The list starts empty and is filled once, when the sheet opens, by refreshDevices. That
    // function gets the same state that the row content receives.
    val devices = remember { mutableStateOf<List<AudioDeviceItem>>(emptyList()) }
    LaunchedEffect(Unit) { refreshDevices(context, devices) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E)) {
        Text(stringResource(R.string.player_device), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        val items = devices.value
        val row = DevicesSheetItemContent(items, context, devices)
        // Each row is drawn by calling the DevicesSheetItemContent object with the item scope and
        // the index.
        LazyColumn { items(items.size) { i -> row(this, i) } }
    }
}

/** The stream-resolution log of the current song, live, with copy and close. */
@Composable
private fun ResolutionLogDialog(context: Context, onClose: () -> Unit) {
    // Re-read while open so new lines show up.
    var tick by remember { mutableStateOf(0) }
    // The tick advances every 500 ms. Wrapping logsBox in key(tick) rebuilds it on each tick, so
    // lines added to the log appear while the dialog is open.
    LaunchedEffect(Unit) { while (true) { delay(500); tick++ } }
    val copied = stringResource(R.string.player_logs_copied)
    // The copy button joins SongPlayer.resolutionLogs with newlines as one plain-text clip, then
    // shows a toast. The copied string is resolved above, outside the click lambda.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Color(0xFF1E1E1E),
        title = streamResolutionInfoText,
        text = { key(tick) { logsBox() } },
        confirmButton = {
            TextButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("logs", SongPlayer.resolutionLogs.joinToString("\n")))
                Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
            }, content = textButtonCopyLogs)
        },
        dismissButton = { TextButton(onClick = onClose, content = textButtonClose) },
    )
}

/**
 * Lyrics over the player, sliding up from the bottom; dragged or flung down it slides away, and a
 * touch stops a running slide. Synced lines follow the position and a tap on one seeks there.
 */
@Composable
private fun LyricsSheet(song: SongsModel, position: Long, open: MutableState<Boolean>) {
    val lyricsViewModel: LyricsViewModel = hiltViewModel()
    val lyrics by lyricsViewModel.lyrics.collectAsState()
    val loading by lyricsViewModel.loading.collectAsState()
    val translation by lyricsViewModel.translation.collectAsState()
    val translating by lyricsViewModel.translating.collectAsState()
    val language by lyricsViewModel.language.collectAsState()
    // The lyrics are loaded again whenever the song id changes, even while the sheet stays open.
    LaunchedEffect(song.id) { lyricsViewModel.load(song) }
    var pickLanguage by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The offset is in pixels: 0 is fully open and screenHeight is fully below the screen.
        val screenHeight = with(LocalDensity.current) { maxHeight.toPx() }
        val scope = rememberCoroutineScope()
        // Both the offset and the animatable start at screenHeight, so the sheet begins hidden and
        // slides in. They are remembered without a key, so a later height change does not reset
        // them.
        val offsetY = remember { mutableFloatStateOf(screenHeight) }
        val animatable = remember { Animatable(screenHeight) }
        // This holds the running slide, so a touch can cancel it and the next slide can replace
        // it.
        val animationJob = remember { mutableStateOf<Job?>(null) }
        // The sheet closes when it is more than a quarter of the height down or flung down faster
        // than 2000 px/s; otherwise it snaps back open. With a height of 2000, an offset of 600
        // closes it. An offset of 300 at 1500 px/s reopens it, and at 2500 px/s it closes.
        fun target(velocityY: Float) = if (offsetY.floatValue > screenHeight / 4 || velocityY > 2000f) screenHeight else 0f
        // After the block finishes, the job is cleared, and a slide that ended closed removes the
        // sheet. A cancelled slide skips both steps, so the sheet stays open wherever it stopped.
        fun slide(targetValue: Float, block: suspend () -> Unit) {
            animationJob.value = scope.launch {
                block()
                animationJob.value = null
                if (targetValue >= screenHeight) open.value = false
            }
        }
        // The opening slide runs once, from the hidden offset to 0, with no starting velocity.
        LaunchedEffect(Unit) { slide(0f) { slideTo(animatable, screenHeight, offsetY, 0f, 0f) } }
        val connection = remember {
            // The connection is built once and keeps the offset, the animatable and slide for the
            // life of the sheet.
            object : NestedScrollConnection {
                // Pulling down while the list is at its top moves the sheet; pushing up moves it back first.
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // An upward scroll first takes back any downward offset, up to the offset
                    // itself. With the offset at 100 and available at -150, the sheet uses -100
                    // and stops at 0, and the list gets the remaining -50.
                    if (available.y < 0 && offsetY.floatValue > 0f) {
                        val used = maxOf(available.y, -offsetY.floatValue)
                        offsetY.floatValue += used
                        return Offset(0f, used)
                    }
                    return Offset.Zero
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // Only drag input is handled here, not flings. A drag the list could not use,
                    // because it is at its top, moves the sheet down, capped at screenHeight. The
                    // whole amount is reported as used even when the cap takes less.
                    if (available.y > 0 && source == NestedScrollSource.UserInput) {
                        offsetY.floatValue = (offsetY.floatValue + available.y).coerceAtMost(screenHeight)
                        return Offset(0f, available.y)
                    }
                    return Offset.Zero
                }

                /**
                 * With the sheet fully open, the fling is left to the list. Otherwise the sheet
                 * slides to the chosen end, and the whole velocity is claimed so the list does not
                 * fling too.
                 */
                override suspend fun onPreFling(available: Velocity): Velocity {
                    if (offsetY.floatValue <= 0f) return Velocity.Zero
                    val targetValue = target(available.y)
                    slide(targetValue) { slideAfterPreFling(targetValue, available, animatable, screenHeight, offsetY) }
                    return available
                }

                /**
                 * The same open-or-close decision is made again with the velocity left after the
                 * list's own fling, unless the sheet is fully open.
                 */
                override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                    if (offsetY.floatValue <= 0f) return Velocity.Zero
                    val targetValue = target(available.y)
                    slide(targetValue) { slideAfterPostFling(targetValue, available, animatable, screenHeight, offsetY) }
                    return available
                }
            }
        }

        // The offset is read inside the offset lambda, so moving the sheet only re-places it and
        // does not recompose the lyrics. Any pointer down cancels a running slide. The
        // nested-scroll connection receives the inner list's scrolls and flings.
        Column(
            Modifier
                .fillMaxSize()
                .offset { IntOffset(0, offsetY.floatValue.roundToInt()) }
                .background(Color(0xFF1E1E1E))
                .pointerInput(Unit) { awaitPointerEventScope { cancelAnimationOnPointerDown(animationJob) } }
                .nestedScroll(connection)
                .testTag("lyrics")
        ) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Closing uses the same slide, with the hidden offset as the target, so the sheet
                // animates away before open is cleared.
                IconButton(onClick = { slide(screenHeight) { slideTo(animatable, screenHeight, offsetY, screenHeight, 0f) } }) {
                    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.lyrics_close), tint = Color.White)
                }
                Text(stringResource(R.string.lyrics_title), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Clear appears only while a translation is shown. Translate appears only when
                // lyrics are loaded and not empty.
                if (translation != null) {
                    TextButton(onClick = { lyricsViewModel.clearTranslation() }) { Text(stringResource(R.string.lyrics_clear_translation), color = AppPalette) }
                } else if (lyrics?.isEmpty == false) {
                    TextButton(onClick = { pickLanguage = true }) { Text(stringResource(R.string.lyrics_translate), color = AppPalette) }
                }
            }
            if (translating) Text(stringResource(R.string.lyrics_translating), color = Color.Gray, modifier = Modifier.padding(horizontal = 16.dp))
            val current = lyrics
            // Loading is checked first, so stale or missing lyrics are not reported while a load
            // is running.
            when {
                loading -> Text(stringResource(R.string.lyrics_loading), color = Color.Gray, modifier = Modifier.padding(16.dp))
                current == null || current.isEmpty -> Text(stringResource(R.string.lyrics_not_found), color = Color.Gray, modifier = Modifier.padding(16.dp))
                else -> {
                    // The active line is the last one whose start is not after the position. With
                    // starts at 0, 5000 and 12000 and a position of 7000, it is 1. Before the
                    // first start, or for unsynced lyrics, it is -1 and nothing is highlighted.
                    val activeIndex = if (current.synced) current.lines.indexOfLast { it.timeMs <= position } else -1
                    val listState = rememberLazyListState()
                    // The list scrolls only when the active line changes, not on every poll; -1
                    // leaves it where it is.
                    LaunchedEffect(activeIndex) { if (activeIndex >= 0) listState.animateScrollToItem(activeIndex) }
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                        items(current.lines.size) { i ->
                            val line = current.lines[i]
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .then(if (current.synced) Modifier.clickable(onClick = LyricLineJumpAction(line)) else Modifier)
                                    .padding(vertical = 6.dp)
                            ) {
                                Text(line.text, color = if (i == activeIndex) Color.White else Color.Gray, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                // Translated lines are matched to original lines by index. An
                                // index missing from the translation shows no second line.
                                translation?.getOrNull(i)?.let { Text(it.text, color = AppPalette, fontSize = 15.sp) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The picker is closed before translate is called, and it receives the chosen code.
    if (pickLanguage) {
        LanguagePicker(lyricsViewModel.languages, language, onDismiss = { pickLanguage = false }) { code ->
            pickLanguage = false
            lyricsViewModel.translate(song, code)
        }
    }
}

/** Languages to translate into, with a search field. */
@Composable
private fun LanguagePicker(languages: List<Pair<String, String>>, currentCode: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // A blank query keeps every language. Otherwise a pair stays if its name contains the query or
    // its code equals it, both ignoring case. So "en" keeps the code "en" and every name
    // containing "en".
    val filtered = languages.filter { query.isBlank() || it.second.contains(query, true) || it.first.equals(query, true) }
    // This string is resolved here and passed to the row content along with the current code.
    val selected = stringResource(R.string.lyrics_selected)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E1E),
        title = { Text(stringResource(R.string.lyrics_select_language), color = Color.White) },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, placeholder = { Text(stringResource(R.string.lyrics_search_languages)) }, singleLine = true)
                if (filtered.isEmpty()) Text(stringResource(R.string.lyrics_no_languages_found), color = Color.Gray, modifier = Modifier.padding(8.dp))
                val row = LanguageItemContent(filtered, currentCode, onSelect, filtered, selected)
                LazyColumn(Modifier.height(360.dp)) {
                    // The item key and content type come from objects built over the filtered
                    // list. The key lambda passed in picks each pair's code.
                    items(filtered.size, key = LanguageItemKey({ _, item -> item.first }, filtered), contentType = LanguageItemContentType(filtered)) { i ->
                        row.Content(this, i)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close), color = AppPalette) } },
    )
}

/**
 * The song's alternative stream: a YouTube link, a YouTube search with preview, or a local file;
 * stored for the song and used when it is next played.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
private fun AlternativeStreamSheet(song: SongsModel, showMessage: (String) -> Unit, onDismiss: () -> Unit) {
    val viewModel: AlternativeSearchViewModel = hiltViewModel()
    val context = LocalContext.current
    // The effect is keyed on the view model; AlternativeSearchDisposableEffect is its dispose
    // step, run when the sheet leaves composition.
    DisposableEffect(viewModel) { AlternativeSearchDisposableEffect(viewModel) }
    val current by viewModel.current.collectAsState()
    val results by viewModel.results.collectAsState()
    val searching by viewModel.searching.collectAsState()
    val previewing by viewModel.previewing.collectAsState()
    LaunchedEffect(song.id) { viewModel.load(song) }
    var link by remember { mutableStateOf("") }
    // The search field starts filled with the song's title and singer.
    var query by remember { mutableStateOf("${song.title} ${song.singer}") }
    var invalidLink by remember { mutableStateOf(false) }
    val setYouTube = stringResource(R.string.player_alternative_stream_set_to_youtube)
    val setLocal = stringResource(R.string.player_alternative_stream_set_to_local)
    val cleared = stringResource(R.string.player_alternative_stream_cleared)
    // The picker returns null when nothing is chosen, and then nothing is stored and no message
    // shows.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            viewModel.setLocal(song, uri)
            showMessage(setLocal)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E)) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.player_alternative_stream), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val stream = current
            // A stored stream shows its kind and its label, or its raw value when the label is
            // blank.
            if (stream == null) {
                Text(stringResource(R.string.player_no_alt_stream_set), color = Color.Gray)
            } else {
                Text(
                    "${stringResource(if (stream.isLocal) R.string.player_local_file else R.string.player_youtube_alternative)}: ${stream.label.ifBlank { stream.value }}",
                    color = AppPalette,
                )
                TextButton(onClick = { viewModel.clear(song); showMessage(cleared) }) { Text(stringResource(R.string.player_clear_alternative), color = Color.White) }
            }

            // Editing the link clears the error, so the warning only follows the last attempt.
            OutlinedTextField(link, { link = it; invalidLink = false }, label = youtubeLinkText, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("youtubeLink"),
                placeholder = { Text(stringResource(R.string.player_paste_youtube_link)) }, isError = invalidLink)
            if (invalidLink) Text(stringResource(R.string.player_youtube_invalid), color = Color(0xFFE57373))
            // setYouTubeLink reports success; a false result marks the field as invalid, and only
            // a true one shows the message.
            TextButton(onClick = {
                invalidLink = !viewModel.setYouTubeLink(song, link)
                if (!invalidLink) showMessage(setYouTube)
            }) { Text(stringResource(R.string.player_use_youtube), color = AppPalette) }

            OutlinedTextField(query, { query = it }, label = searchQueryText, singleLine = true, modifier = Modifier.fillMaxWidth())
            TextButton(onClick = { viewModel.search(query) }) { Text(stringResource(R.string.player_search_youtube), color = AppPalette) }
            // Nothing shows before the first search, while results are null. The empty message
            // appears only after a finished search returns no results.
            if (!searching && results?.isEmpty() == true) Text(stringResource(R.string.player_no_results_found), color = Color.Gray)
            results.orEmpty().forEach { result ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GlideImage(result.thumbnailUrl, null, Modifier.size(56.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(result.title, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(result.author, color = Color.Gray, fontSize = 12.sp, maxLines = 1)
                    }
                    // Tapping the result being previewed stops it; tapping any other result
                    // previews that one instead.
                    TextButton(onClick = { if (previewing == result.videoId) viewModel.stopPreview() else viewModel.preview(result.videoId) }) {
                        Text(stringResource(if (previewing == result.videoId) R.string.player_pause else R.string.player_preview), color = Color.White)
                    }
                    TextButton(onClick = { viewModel.setYouTube(song, result); showMessage(setYouTube) }) { Text(stringResource(R.string.player_use_this), color = AppPalette) }
                }
            }

            // The document picker is limited to audio MIME types.
            TextButton(onClick = { pickFile.launch(arrayOf("audio/*")) }) { Text(stringResource(R.string.player_local_file), color = AppPalette) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Animates the sheet's offset to targetValue (0 open, screenHeight closed), starting at the fling's speed. */
internal suspend fun slideTo(
    animatable: Animatable<Float, AnimationVector1D>,
    screenHeight: Float,
    offsetY: MutableFloatState,
    targetValue: Float,
    velocityY: Float,
) {
    // The animatable is snapped to the current offset first, so the slide starts where a drag left
    // the sheet, not where the last animation ended. The target is clamped to 0..screenHeight, and
    // every frame writes into offsetY, which the sheet's offset lambda reads.
    animatable.snapTo(offsetY.floatValue)
    animatable.animateTo(targetValue.coerceIn(0f, screenHeight), initialVelocity = velocityY) { offsetY.floatValue = value }
}

/**
 * Cancelling stops the slide before its tail runs, so open stays true. Clearing the reference lets
 * the next touch find no running job.
 */
internal fun cancelRunningAnimation(animationJob: MutableState<Job?>) {
    animationJob.value?.cancel()
    animationJob.value = null
}

/** Seeks the playing song to a lyric line's start. */
internal fun jumpTo(timeMs: Long) {
    // The seek goes straight to SongPlayer; the polled position catches up on the next tick.
    SongPlayer.seekTo(timeMs)
}
