/*
 * Shows a bottom sheet of actions for one song and carries each action out on the spot.
 * SongOptionsSheet reads the like and download state from preferences and SongPlayer, draws a
 * header, and builds one SongMenuRow per action. Each row calls PlayerViewModel, the preference
 * helpers, SongPlayer or the NavController, and most rows then close the sheet through onDismiss.
 * Choosing "add to playlist" swaps the whole sheet for SavedInSheet. While a download runs, an
 * effect polls SongPlayer so the download row can show a percentage.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.exportDownload
import by.calritra.spotishkafly.data.preferences.isDownloaded
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.data.preferences.removeDownload
import by.calritra.spotishkafly.data.preferences.removeLikedSongId
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noxid.fox.sckit.VMPPBridge

/**
 * Menu sheet for one song, reached through the given NavController and Context. playlistName turns
 * on the remove row only when it names a local playlist. onPlaylistRemoved lets the caller refresh
 * its list before onDismiss runs.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun SongOptionsSheet(
    model: SongsModel,
    controller: NavController,
    context: Context,
    playlistName: String? = null,
    onPlaylistRemoved: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Obtained through Hilt for the current ViewModelStoreOwner; queueing and the artist lookup go
    // through this instance.
    val playerViewModel: PlayerViewModel = hiltViewModel()

    // Skipping the partial state makes the sheet open fully expanded, so every row is visible at
    // once.
    val sheetState    = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These values are read once, when the sheet first composes; after that they change only
    // through this sheet's own clicks and the polling effect.
    val liked         = remember { mutableStateOf(isSongLiked(context, model.id.toString())) }
    val downloaded    = remember { mutableStateOf(isDownloaded(context, model.id.toString())) }
    // Download state is looked up by the song's url, while the like and downloaded flags are keyed
    // by the id turned into a string.
    val downloading   = remember { mutableStateOf(SongPlayer.isDownloading(model.url)) }
    // Percent value, shown in the label only while it lies strictly between 0 and 100.
    val dlProgress    = remember { mutableStateOf(SongPlayer.downloadProgress(model.url)) }

    // Poll download progress while downloading
    LaunchedEffect(downloading.value) {
        // The effect restarts whenever downloading changes. The loop ends when the download
        // callback sets it to false, or when SongPlayer no longer runs it (a download started from
        // an earlier sheet calls back to that sheet alone), so progress is polled every 300 ms only
        // while a download is running.
        while (downloading.value) {
            dlProgress.value = SongPlayer.downloadProgress(model.url)
            delay(300)
            // This check runs after the delay, so a download that ends between polls is seen on
            // the next pass.
            if (!SongPlayer.isDownloading(model.url)) {
                // The stored flag is read again here rather than trusting a callback, because a
                // download started from another sheet never calls back to this one.
                downloaded.value = isDownloaded(context, model.id.toString())
                downloading.value = false
            }
        }
    }

    // "Add to playlist"
    val showSavedInSheet = remember { mutableStateOf(false) }
    // While the flag is set, SavedInSheet is shown in place of the modal. The early return keeps
    // ModalBottomSheet out of composition, so the two sheets never show together.
    if (showSavedInSheet.value) {
        SavedInSheet(
            model            = model,
            context          = context,
            onDismissRequest = { showSavedInSheet.value = false; onDismiss() },
            onSavedChange    = { liked.value = it }
        )
        // Closing SavedInSheet also closes this menu through onDismiss. Its onSavedChange mirrors
        // the saved state into liked.
        return
    }
    // Both messages are resolved during composition because the export coroutine runs outside it,
    // where stringResource cannot be called.
    val exportSuccessMsg = stringResource(R.string.player_export_success)
    val exportFailedMsg  = stringResource(R.string.player_export_failed)

    // A swipe down or a tap on the scrim calls onDismiss directly.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState       = sheetState,
        containerColor   = Color(0xFF1A1A1A)
    ) {
        // Navigation bar padding keeps the last rows above the system bar.
        Column(modifier = Modifier.navigationBarsPadding()) {

            // ── Header ────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cover art is cropped to a 48 dp square with 4 dp rounded corners.
                GlideImage(
                    model = model.coverUri, contentDescription = "",
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    // Title and singer are kept to one line each and cut with an ellipsis, so the
                    // header height stays fixed.
                    Text(model.title, color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(model.singer, color = Color.Gray, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Separates the header from the action rows.
            HorizontalDivider(color = Color(0xFF2A2A2A))

            // ── Options ───────────────────────────────────────────────────

            // Play next
            SongMenuRow(
                icon    = Icons.Filled.PlayArrow,
                text    = stringResource(R.string.player_play_next),
                onClick = { playerViewModel.playNext(model); onDismiss() }
            )

            // Add to queue
            SongMenuRow(
                icon    = Icons.AutoMirrored.Filled.List,
                text    = stringResource(R.string.player_add_to_queue),
                onClick = { playerViewModel.addToQueue(model); onDismiss() }
            )

            // Add to playlist
            SongMenuRow(
                icon     = Icons.Filled.Add,
                text     = stringResource(R.string.player_add_playlist),
                enabled  = true,
                hasArrow = true,
                onClick  = { showSavedInSheet.value = true }
            )

            // Remove from playlist (local playlists only)
            if (playlistName != null && playlistName.startsWith("local_pl_")) {
                // Removes the song by both its local id and its Spotify track id. It then clears
                // the cached library value, so the library is built afresh on its next load. After
                // that it tells the caller, and only then closes the sheet.
                SongMenuRow(
                    icon    = Icons.Filled.Delete,
                    text    = stringResource(R.string.player_remove_from_playlist),
                    color   = Color.White,
                    onClick = {
                        LocalPlaylistPref.removeSongFromPlaylist(
                            context, playlistName, model.id, model.spotifyTrackId
                        )
                        // Invalidate library cache
                        Api.HomeCache.setLibrary(null)
                        onPlaylistRemoved?.invoke()
                        onDismiss()
                    }
                )
            }

            // Add/Remove liked
            SongMenuRow(
                icon    = if (liked.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                text    = stringResource(if (liked.value) R.string.player_remove_liked else R.string.player_add_liked),
                color   = if (liked.value) AppPalette else Color.White,
                onClick = {
                    if (liked.value) removeLikedSongId(context, model.id.toString())
                    else             addLikedSongId(context, model.id.toString())
                    liked.value = !liked.value
                    // Sync with backend
                    SpotifySync.setTrackSaved(context, model.spotifyTrackId, liked.value)
                }
            )

            // Add to / Remove from downloads
            SongMenuRow(
                icon    = if (downloaded.value) Icons.Filled.CheckCircle
                else ImageVector.vectorResource(R.drawable.ic_download),
                text    = when {
                    // The downloaded state wins over downloading, so a finished song always offers
                    // removal.
                    downloaded.value        -> stringResource(R.string.player_remove_download)
                    // While a download runs, the row is disabled through enabled, and the label
                    // may carry progress.
                    downloading.value -> {
                        // This value is updated by the polling effect about every 300 ms.
                        val pct = dlProgress.value
                        // For example, 42 gives the downloading label followed by " 42%". Both 0
                        // and 100 fall outside 1..99, so they show the plain label.
                        if (pct in 1..99) "${stringResource(R.string.player_downloading)} ${pct}%"
                        else              stringResource(R.string.player_downloading)
                    }
                    else -> stringResource(R.string.player_download)
                },
                color   = if (downloaded.value) AppPalette else Color.White,
                enabled = !downloading.value,
                onClick = {
                    if (downloaded.value) {
                        // Deletes the stored download. Clearing the flag right away hides the
                        // export row on the next recomposition.
                        removeDownload(context, model.id.toString())
                        downloaded.value = false
                    } else {
                        // The flag is set before the call, so the row becomes disabled at once and
                        // the polling effect starts. A second tap cannot start a second download.
                        downloading.value = true
                        // The callback updates this sheet's state when SongPlayer reports the
                        // result.
                        SongPlayer.downloadSong(model, context) { ok ->
                            downloading.value = false
                            // A false result leaves the row offering a fresh download.
                            downloaded.value  = ok
                        }
                    }
                }
            )

            // Export to Music (only if downloaded)
            if (downloaded.value) {
                // Shown only while the song is downloaded. The sheet closes first, and the
                // application context is kept so the toast does not depend on the sheet's context.
                SongMenuRow(
                    icon    = ImageVector.vectorResource(R.drawable.ic_download),
                    text    = stringResource(R.string.player_export_to_music),
                    enabled = true,
                    onClick = {
                        onDismiss()
                        val app = context.applicationContext
                        CoroutineScope(Dispatchers.IO).launch {
                            // The export runs on the IO dispatcher and returns whether it worked.
                            val ok = exportDownload(app, model)
                            // Toast.show must be called on the main thread, so the result is
                            // switched back to Main first.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(app,
                                    if (ok) exportSuccessMsg
                                    else exportFailedMsg,
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }

            // Invalidate cache
            SongMenuRow(
                icon    = Icons.Filled.Refresh,
                text    = stringResource(R.string.player_invalidate_cache),
                enabled = true,
                onClick = {
                    onDismiss()
                    by.calritra.spotishkafly.di.SongPlayer.invalidateSongCache(model, context, true)
                }
            )
            // Go to artist
            val artistName = model.singer.split(",").first().trim()
            // The row is enabled from the first comma-separated artist name, trimmed. For "A, B"
            // that is "A", and an empty singer disables the row. goToArtist still receives the
            // full singer string and the track id. The route arrives through a callback, while
            // onDismiss runs as soon as the call returns.
            SongMenuRow(
                icon    = Icons.Filled.Person,
                text    = stringResource(R.string.player_go_to_artist),
                enabled = artistName.isNotBlank(),
                hasArrow = true,
                onClick = {
                    playerViewModel.goToArtist(model.spotifyTrackId, model.singer) { route ->
                        controller.navigate(route)
                    }
                    onDismiss()
                }
            )

            // Go to album
            SongMenuRow(
                icon    = Icons.Filled.Add,
                text    = stringResource(R.string.player_go_to_album),
                enabled = model.album.isNotBlank(),
                hasArrow = true,
                onClick = {
                    controller.navigate(by.calritra.spotishkafly.ui.navigation.albumRoute(
                        model.album, model.singer)
                    )
                    onDismiss()
                }
            )

            // Share
            val shareLabel = stringResource(R.string.player_share)
            // Shares the title, singer and the track's link (when it has a Spotify id) through the
            // system chooser, titled with the resolved label.
            SongMenuRow(
                icon    = Icons.Filled.Share,
                text    = shareLabel,
                enabled = true,
                onClick = {
                    onDismiss()
                    val link = if (model.spotifyTrackId.isNotBlank()) "\nhttps://open.spotify.com/track/${model.spotifyTrackId}" else ""
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "${model.title} — ${model.singer}$link")
                    context.startActivity(Intent.createChooser(send, shareLabel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            )

            // Padding of 8 dp on every side of an empty spacer leaves a 16 dp gap below the last
            // row.
            Spacer(Modifier.padding(8.dp))
        }
    }
}

/**
 * One action row with an icon, a label and an optional trailing chevron. When disabled, it drops
 * its click handler and greys both icon and label to 40% alpha. When enabled, color tints only the
 * icon, and the label stays white.
 */
@Composable
private fun SongMenuRow(
    icon: ImageVector,
    text: String,
    color: Color = Color.White,
    enabled: Boolean = true,
    hasArrow: Boolean = false,
    onClick: () -> Unit
) {
    // The clickable modifier is added only when the row is enabled, so taps on a disabled row do
    // nothing. It comes before the padding, so the whole padded area responds to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the icon's content description, so screen readers announce the
        // action.
        Icon(icon, contentDescription = text,
            tint = if (enabled) color else Color.Gray.copy(alpha = 0.4f),
            modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(18.dp))
        // The weight makes the label take the remaining width, which keeps the chevron at the far
        // end and ellipsizes long labels.
        Text(text, color = if (enabled) Color.White else Color.Gray.copy(alpha = 0.4f),
            fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        // Used on rows that lead to another sheet or screen.
        if (hasArrow) {
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null,
                tint = Color.Gray, modifier = Modifier.size(20.dp))
        }
    }
}
