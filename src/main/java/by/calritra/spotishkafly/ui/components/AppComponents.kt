/*
 * Shared Compose building blocks: a loading spinner, an explicit-content chip, a mini player card,
 * a thin seek bar, a plain snackbar and a swipe wrapper that runs a callback on a start-to-end
 * swipe. MiniPlayer reads the current track from a Hilt-provided PlayerViewModel and polls
 * SongPlayer for the position while playing. It feeds that fraction into CustomSlider, whose taps
 * and drags seek SongPlayer in turn. Drags on the card move two shared pixel offsets that pick
 * navigation or track skips on release and then animate back to zero. Liking a track writes
 * through addLikedSongId and SpotifySync, then flips the view model's likeState so the stored
 * liked flag is read again.
 */
package by.calritra.spotishkafly.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.res.painterResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavHostController

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.di.Palette
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.GridBackground
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import noxid.fox.sckit.VMPPBridge

/* ===================== LOADER ===================== */
@Composable
fun Loader() {
    // The column has no size modifier, so it wraps the 45 dp indicator; the alignments only centre
    // it within the space the caller gives.
    Column(
        modifier = Modifier.background(AppBackground),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(45.dp),
            color = Color(0xFF4A4AC4)
        )
    }
}
/**
 * Small rounded dark chip with bold grey text taken from VMPPBridge.decryptString; the caller's
 * modifier comes before the background, so outer modifiers such as padding sit outside the chip.
 */
@Composable
fun ExplicitBadge(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 9.sp
) {
    Text(
        text = VMPPBridge.decryptString(17996),
        modifier = modifier
            .background(
                color = Color(0xFF333333),
                shape = RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color(0xFFB3B3B3),
        fontSize = fontSize,
        fontWeight = FontWeight.Bold
    )
}
/* ===================== MINI PLAYER ===================== */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun MiniPlayer(navController: NavHostController) {

    // Each field below is a Compose State read through by, so any change pushed by the view model
    // recomposes the card.
    val miniPlayerViewModel: PlayerViewModel = hiltViewModel()
    val songTitle by miniPlayerViewModel.currentSongTitle
    val songSinger by miniPlayerViewModel.currentSongSinger
    val songCoverUrl by miniPlayerViewModel.currentSongCoverUri
    val songPlayingState by miniPlayerViewModel.currentSongPlayingState
    val songId by miniPlayerViewModel.currentSongId
    val songIndex by miniPlayerViewModel.currentSongIndex
    val songAlbum by miniPlayerViewModel.currentSongAlbum
    val context = LocalContext.current
    // Recomputed only when songId changes: the id is looked up in the current queue, and a song
    // not found counts as not explicit. A queue change on its own does not refresh this value.
    val isExplicitState = remember(songId) {
        val song = miniPlayerViewModel.queue.value.firstOrNull { it.id == songId }
        mutableStateOf(song?.explicit == true)
    }

    // Keyed on Unit, so the sync with the player runs once when the card enters composition and is
    // not repeated on recomposition.
    LaunchedEffect(Unit) {
        miniPlayerViewModel.syncWithPlayer()
    }

    // Vertical drag offset in px, negative when moving up; it drives both the card's translation
    // and its fade.
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Horizontal drag offset in px that slides the cover and text row; on release, a value beyond
    // 150 in either direction picks the next or previous track.
    val swipeOffsetX = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    val songProgress = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(songId) {
        // Reset the horizontal swipe offset when the song changes
        swipeOffsetX.floatValue = 0f
    }
    // Set on every recomposition, so the bar shows the real position even while paused. A
    // non-positive duration gives 0 instead of a division. Unlike the polling loop, this value is
    // not clamped: position 3000 of duration 200000 gives 0.015.
    songProgress.floatValue = if (SongPlayer.getDuration() > 0L) {
        SongPlayer.getCurrentPosition().toFloat() / SongPlayer.getDuration()
    } else {
        0f
    }

    // Read during composition; the polling effect keeps the route it saw when it started.
    val backStackEntry = navController.currentBackStackEntry
    val currentRoute = backStackEntry?.destination?.route

    // Restarted whenever the playing flag changes. While the flag is true, it polls every 300 ms.
    // When the flag turns false, the running loop is cancelled and the new one exits at once.
    // Example: position 90000 of duration 180000 gives 0.5.
    LaunchedEffect(songPlayingState) {
        while (songPlayingState) {
            val dur = SongPlayer.getDuration()
            if (dur > 0) {
                songProgress.floatValue = (SongPlayer.getCurrentPosition().toFloat() / dur.toFloat()).coerceIn(0f, 1f)
            } else {
                songProgress.floatValue = 0f
            }
            delay(300)
            // Once the clamped fraction reaches 1 and the player route is not showing, it opens
            // the player and marks playback as stopped. Stopping changes the effect's key, which
            // ends this loop.
            if (songProgress.floatValue > 0f && songProgress.floatValue >= 1.0f) {
                if (currentRoute != Routes.Player.route) {
                    navController.navigate(Routes.Player.route)
                    miniPlayerViewModel.setPlaying(false)
                }
            }
        }
    }


    // Цвет фона карточки — добываем из обложки
    val darkVibrantColor = remember { mutableStateOf(GridBackground) }
    // The callback writes the colour taken from the cover image into darkVibrantColor, which
    // repaints the card background; GridBackground shows until a colour arrives.
    val palette = Palette()
    palette.extractFirstColorFromImageUrl(
        context,
        songCoverUrl
    ) { color ->
        darkVibrantColor.value = color
    }
    // Local copy of the liked flag so the icon can change at once on a tap, before the stored
    // value is read again.
    val isLiked = remember { mutableStateOf(false) }
    // Read as a plain Boolean; callers write its negation back through updateLikeState purely to
    // change the key of the effect below.
    val likeState = miniPlayerViewModel.likeState.value
    // Reloads the stored liked flag whenever the song changes or likeState flips, so likes made in
    // the sheet or elsewhere show up here.
    LaunchedEffect(likeState, songId) {
        isLiked.value = isSongLiked(context, songId.toString())
    }

    // Node of the currently playing song for display in the dialog
    val currentSongNode = miniPlayerViewModel.queue.value.firstOrNull { it.id == songId }

    // State for modal show/hide
    val showAddToDialog = remember { mutableStateOf(false) }

    // Dialog — only render when open
    if (showAddToDialog.value && currentSongNode != null) {
        // onSavedChange sets the icon right away and toggles likeState, which also makes the
        // effect above reload the stored value.
        SavedInSheet(
            model = currentSongNode,
            context = context,
            onDismissRequest = { showAddToDialog.value = false },
            onSavedChange = { newLikeState ->
                isLiked.value = newLikeState
                miniPlayerViewModel.updateLikeState(!likeState)
            }
        )
    }

    // The outer layer follows the vertical drag with alpha = offsetY / 150 + 1: 0 px is fully
    // opaque, -75 px gives 0.5, and -150 px or beyond is transparent. Downward drags exceed 1 and
    // are clamped to 1.
    Column(
        modifier = Modifier
            .padding(horizontal = 13.dp, vertical = 0.dp)
            .graphicsLayer {
                translationY = offsetY.floatValue
                alpha = (offsetY.floatValue / 150f + 1f).coerceIn(0f, 1f)
            }
            .clip(RoundedCornerShape(8.dp))
            .background(darkVibrantColor.value)
            .padding(horizontal = 8.dp, vertical = 0.dp)
    ) {
        // Основной блок: обложка + текст + элементы управления
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // A plain tap on the row opens the full player with no ripple, since
                    // indication is null.
                    navController.navigate(Routes.Player.route)
                }
                .pointerInput(Unit) {
                    // Vertical drag fades the card towards the player, horizontal drag switches tracks
                    detectDragGestures(
                        onDragEnd = {
                            if (offsetY.floatValue < -150f) {
                                // Checked only on release. The vertical and horizontal tests are
                                // independent, so a diagonal drag beyond both thresholds both
                                // opens the player and skips a track.
                                navController.navigate(Routes.Player.route)
                            }
                            when {
                                // Dragging left past 150 px plays the next track; dragging right
                                // past 150 px plays the previous one.
                                swipeOffsetX.floatValue < -150f -> miniPlayerViewModel.playNext(context)
                                swipeOffsetX.floatValue > 150f -> miniPlayerViewModel.playPrevious(context)
                            }
                            scope.launch {
                                // Each offset animates back to 0 in its own coroutine from the
                                // remembered scope, so the card fade and the inner row slide
                                // return at the same time.
                                animate(offsetY.floatValue, 0f) { value, _ -> offsetY.floatValue = value }
                            }
                            scope.launch {
                                animate(swipeOffsetX.floatValue, 0f) { value, _ -> swipeOffsetX.floatValue = value }
                            }
                        }
                    ) { change, dragAmount ->
                        change.consume()
                        offsetY.floatValue += dragAmount.y
                        swipeOffsetX.floatValue += dragAmount.x
                    }
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Fixed at 260 dp and clipped before the translated layer, so the cover and text
            // moving with swipeOffsetX are cut off at this row's edge instead of drawing over the
            // controls.
            Row(
                modifier = Modifier
                    .width(260.dp)
                    .clipToBounds()
                    .graphicsLayer {
                        translationX = swipeOffsetX.floatValue
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The placeholder drawable shows both while loading and on failure, so the 42 dp
                // square always has content.
                GlideImage(
                    model = songCoverUrl,
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                        .size(42.dp)
                        .clip(RoundedCornerShape(6.dp)),

                    contentScale = ContentScale.Crop,
                    loading = placeholder(R.drawable.placeholder),
                    failure = placeholder(R.drawable.placeholder)
                )

                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.widthIn(max = 200.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The chip and its 4 dp gap appear only when the queue entry for this song
                        // is marked explicit.
                        if (isExplicitState.value) {
                            ExplicitBadge()
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(
                            text = songTitle,
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Text(
                        text = songSinger,
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            Row(
                modifier = Modifier.width(70.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A liked track shows a green check that only opens the save sheet. An unliked
                // track shows an add icon: a tap likes it directly, and a long press opens the
                // sheet.
                if (isLiked.value) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = VMPPBridge.decryptString(28284),
                        modifier = Modifier
                            .size(22.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                showAddToDialog.value = true
                            },
                        tint = Color(0xFF1ED760)
                    )
                } else {
                    // A single tap stores the id locally, shows the check, toggles likeState and
                    // asks SpotifySync to mark the queue entry's Spotify track as saved.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_add),
                        contentDescription = VMPPBridge.decryptString(28310),
                        modifier = Modifier
                            .size(22.dp)
                            .combinedClickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onLongClick = {
                                    showAddToDialog.value = true
                                },
                                onClick = {
                                    addLikedSongId(context, songId.toString())
                                    isLiked.value = true
                                    miniPlayerViewModel.updateLikeState(!likeState)
                                    SpotifySync.setTrackSaved(context, currentSongNode?.spotifyTrackId ?: "", true)
                                }
                            ),
                        tint = Color.White
                    )                }

                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // While the view model reports resolving or buffering, a spinner takes the
                    // button's place, so play and pause cannot be tapped until it finishes.
                    if (miniPlayerViewModel.isResolving.value || miniPlayerViewModel.isBuffering.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        Icon(
                            painter = painterResource(
                                id = if (songPlayingState) R.drawable.ic_playing else R.drawable.play_svgrepo_com
                            ),
                            contentDescription = "",
                            modifier = Modifier
                                .size(28.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // Toggles SongPlayer directly, then sends all current track
                                    // fields back with the new playing flag, so songPlayingState
                                    // and the polling effect follow.
                                    if (songPlayingState) {
                                        SongPlayer.pause()
                                        miniPlayerViewModel.updateSongState(songCoverUrl, songTitle, songSinger, false, songId, songIndex, songAlbum)
                                    } else {
                                        SongPlayer.play()
                                        miniPlayerViewModel.updateSongState(songCoverUrl, songTitle, songSinger, true, songId, songIndex, songAlbum)
                                    }
                                },
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Gets the polled fraction. Its callback turns a picked fraction into a position in
        // getDuration's units, and only when the duration is positive: 0.25 of 240000 seeks to
        // 60000.
        CustomSlider(
            value = songProgress.floatValue,
            onValueChange = { v ->
                val dur = SongPlayer.getDuration()
                if (dur > 0) {
                    val pos = (v * dur).toLong()
                    SongPlayer.seekTo(pos)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..1f,
            steps = 0
        )
    }

}
/**
 * Draws a 2 dp line in a 14 dp touch strip, filling the white part in proportion to value within
 * valueRange. It keeps no state of its own: taps and drags report a value through onValueChange,
 * and the caller must pass the new value back in for the line to move.
 */
@Composable
fun CustomSlider(
    modifier: Modifier = Modifier,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null
) {
    // Normalises value to 0..1 and clamps it: with a range of 0..1 and a value of 0.4, the white
    // line ends at 40% of the width. Values outside the range pin to either end.
    val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start)).coerceIn(0f, 1f)
    
    // Density used to convert the stroke width to px
    val density = androidx.compose.ui.platform.LocalDensity.current

    Box(
        modifier = modifier.height(14.dp)
            .pointerInput(Unit) {
                // Taps and drags use separate pointerInput blocks so each detector runs on its
                // own. Here, size is the strip's pixel size: a tap at x = 150 on a 300 px wide
                // strip reports 0.5 of the range.
                detectTapGestures { offset ->
                    val newFraction = (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                    onValueChange(valueRange.start + newFraction * (valueRange.endInclusive - valueRange.start))
                }
            }
            .pointerInput(Unit) {
                // Uses the finger's absolute x rather than the drag delta, so the value jumps to
                // wherever the finger is; positions past either edge clamp to the range ends.
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    val newFraction = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
                    onValueChange(valueRange.start + newFraction * (valueRange.endInclusive - valueRange.start))
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The canvas is 2 dp tall and centred in the 14 dp box, so the line sits in the middle of
        // the touch area.
        Canvas(modifier = Modifier.fillMaxWidth().height(2.dp)) {
            // Converted through the captured density so the stroke stays 2 dp on any screen; the
            // grey full-width line is drawn first so the white one covers it.
            val strokePx = with(density) { 2.dp.toPx() }
            val y = size.height / 2
            // Draw inactive track
            drawLine(
                color = Color(0xFF535353),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokePx,
                cap = StrokeCap.Round
            )
            // Draw active track
            drawLine(
                color = Color.White,
                start = Offset(0f, y),
                end = Offset(size.width * fraction, y),
                strokeWidth = strokePx,
                cap = StrokeCap.Round
            )
        }
    }
}

/* ===================== SNACKBAR ===================== */
@Composable
fun Snackbar(message: String) {
    // Fixed 48 dp white bar with centred black text; it has no timer or dismissal of its own, so
    // the caller decides how long it stays.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.W500
        )
    }
}


/**
 * Wraps content in a SwipeToDismissBox that never dismisses: only start-to-end swipes are enabled,
 * and each accepted swipe calls onSwipe once while the row slides back into place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeToPlayNextWrapper(
    onSwipe: () -> Unit,
    content: @Composable () -> Unit
) {
    // Guards against firing onSwipe more than once per swipe
    val hasFired = remember { mutableStateOf(false) }

    // Every proposed value is refused, so the box stays at Settled and onSwipe is the only visible
    // effect; hasFired blocks repeat calls within the same gesture.
    val dismissState = androidx.compose.material3.rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == androidx.compose.material3.SwipeToDismissBoxValue.StartToEnd && !hasFired.value) {
                hasFired.value = true
                onSwipe()
            }
            // Return false to reset the item to its original position
            false
        }
    )

    LaunchedEffect(dismissState.targetValue, hasFired.value) {
        // Re-arms the guard whenever the row heads back to Settled. currentValue never leaves
        // Settled (every change is refused above), so the target is what moves; a quick flick
        // fires on release with the target still at Settled, so firing is a key too.
        if (dismissState.targetValue == SwipeToDismissBoxValue.Settled) {
            hasFired.value = false
        }
    }

    // The next icon sits behind the content and shows only while the row is dragged to the right.
    androidx.compose.material3.SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            // Background shown while swiping
            androidx.compose.material3.Icon(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.next_svgrepo_com),
                contentDescription = "",
                modifier = Modifier.padding(start = 16.dp),
                tint = androidx.compose.ui.graphics.Color.White
            )
        },
        enableDismissFromStartToEnd = true,
        enableDismissFromEndToStart = false,
        content = { content() }
    )
}
