/*
 * Lists the audio tracks saved on the device and lets the user add more or remove them. The track
 * list is loaded once from getLocalSongs into Compose state. Two system pickers, one for multiple
 * files and one for a folder tree, import through LocalImport on the IO dispatcher and save with
 * addLocalTracks; the list is then reloaded on Main and the importing flag is cleared. Tapping a
 * row gives the whole list to PlayerViewModel as the queue, sets the current song and starts
 * SongPlayer, while a long press removes the track by its url and reloads the list.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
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
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.local.LocalImport
import by.calritra.spotishkafly.data.preferences.addLocalTracks
import by.calritra.spotishkafly.data.preferences.getLocalSongs
import by.calritra.spotishkafly.data.preferences.removeLocalTrack
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noxid.fox.sckit.VMPPBridge

@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LocalFilesScreen(navController: NavController) {
    // The view model's currentSongId picks the highlighted row, and its queue and song state
    // receive each tapped row.
    val viewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = AppPalette

    // The list is read on first composition and refreshed only by the explicit reloads after an
    // import or a removal, so storage changes made elsewhere do not show here until then.
    var songs by remember { mutableStateOf(getLocalSongs(context)) }
    // While true, both import buttons are disabled and the progress line is shown; it is set on
    // the UI thread before the IO job starts.
    var importing by remember { mutableStateOf(false) }

    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        importing = true
        // The job runs in the composition's coroutine scope, so it is cancelled if this screen
        // leaves composition before the import finishes.
        scope.launch(Dispatchers.IO) {
            val tracks = LocalImport.importFiles(context, uris)
            addLocalTracks(context, tracks)
            // State writes and the toast go back to Main. The count is the number of tracks
            // importFiles returned: 1 track gives "Imported 1 song", and 3 tracks give "Imported 3
            // song" followed by the text of decryptString(22292).
            withContext(Dispatchers.Main) {
                songs = getLocalSongs(context)
                importing = false
                toast(context, "Imported ${tracks.size} song${if (tracks.size == 1) "" else VMPPBridge.decryptString(22292)}")
            }
        }
    }

    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        importing = true
        scope.launch(Dispatchers.IO) {
            // The folder import follows the same save, reload and toast path as the file picker.
            val tracks = LocalImport.importFolder(context, uri)
            addLocalTracks(context, tracks)
            withContext(Dispatchers.Main) {
                songs = getLocalSongs(context)
                importing = false
                toast(context, "Imported ${tracks.size} song${if (tracks.size == 1) "" else VMPPBridge.decryptString(22292)} from folder")
            }
        }
    }

    // The Surface and the Column both paint AppBackground, and the Scaffold and top bar stay
    // transparent over it.
    Surface(modifier = Modifier.fillMaxSize().background(AppBackground)) {
        // The top bar has an empty title and only a back arrow, which calls navigateUp with no
        // ripple.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                    navigationIcon = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { navController.navigateUp() },
                            ),
                            contentDescription = "",
                            tint = Color.White,
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = Color.White,
                    ),
                )
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppBackground)
                    .consumeWindowInsets(innerPadding)
                    .padding(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding())
                    .verticalScroll(rememberScrollState()),
            ) {
                // The whole list sits in a verticalScroll Column rather than a lazy list, so every
                // row is composed at once.
                Text(
                    "On this device",
                    modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 2.dp),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shows the track count, or the text of decryptString(28669) when the list is
                // empty.
                Text(
                    text = if (songs.isEmpty()) VMPPBridge.decryptString(28669) else "${songs.size} songs",
                    modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 12.dp),
                    color = Color.Gray,
                    fontSize = 13.sp,
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ImportButton(
                        text = "Add songs",
                        color = accent,
                        modifier = Modifier.weight(1f),
                        enabled = !importing,
                        onClick = { pickFiles.launch(arrayOf("audio/*")) },
                    )
                    // Launching with null lets the tree picker open at its default location.
                    ImportButton(
                        text = "Add folder",
                        color = Color(0xFF2A2A33),
                        modifier = Modifier.weight(1f),
                        enabled = !importing,
                        onClick = { pickFolder.launch(null) },
                    )
                }

                // This line shows from the moment a non-empty pick arrives until the reload on
                // Main finishes.
                if (importing) {
                    Text(
                        text = "Importing…",
                        modifier = Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 2.dp),
                        color = accent,
                        fontSize = 12.sp,
                    )
                }

                Spacer(Modifier.height(8.dp))

                // When the list is empty, the text of decryptString(28729) is shown instead of
                // rows and the footer.
                if (songs.isEmpty()) {
                    Text(
                        text = VMPPBridge.decryptString(28729),
                        modifier = Modifier.padding(20.dp),
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                } else {
                    // The index passed to updateSongState is the position in the same list given
                    // to updateQueue, so tapping the third row passes index 2 into a queue where
                    // that track is third.
                    songs.forEachIndexed { index, track ->
                        val isSelected = track.id == viewModel.currentSongId.value
                        // The row that matches the view model's current song id gets its title
                        // drawn in AppPalette.
                        val textColor = if (isSelected) AppPalette else Color.White
                        // On a tap, the queue is replaced before the song state is set and
                        // playback starts with the route "song/<id>". A long press removes by url,
                        // not by id, then reloads at once so the row disappears and a toast shows
                        // the text of decryptString(28801).
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp)
                                .combinedClickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {
                                        viewModel.updateQueue(songs)
                                        viewModel.updateSongState(
                                            track.coverUri,
                                            track.title,
                                            track.singer,
                                            true,
                                            track.id,
                                            index,
                                            track.album,
                                        )
                                        SongPlayer.playSong(track.url, context, "song/${track.id}")
                                    },
                                    onLongClick = {
                                        removeLocalTrack(context, track.url)
                                        songs = getLocalSongs(context)
                                        toast(context, VMPPBridge.decryptString(28801))
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The cover is cropped to a rounded 48dp square, and the same
                            // placeholder drawable is shown while loading and on failure.
                            GlideImage(
                                model = track.coverUri,
                                contentDescription = "",
                                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop,
                                loading = placeholder(R.drawable.placeholder),
                                failure = placeholder(R.drawable.placeholder),
                            )
                            // The text column has a fixed 280dp width, and each line is limited to
                            // one line by maxLines.
                            Column(
                                modifier = Modifier.padding(start = 12.dp).width(280.dp),
                            ) {
                                Text(
                                    text = track.title,
                                    color = textColor,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                )
                                Text(
                                    text = track.singer,
                                    color = Color.Gray,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }

                    // This footer, the text of decryptString(28790), appears below the rows only
                    // when the list is not empty.
                    Text(
                        VMPPBridge.decryptString(28790),
                        modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
                        color = Color(0xFF6A6A6A),
                        fontSize = 11.sp,
                    )
                }

                // Leaves 80dp of empty scrollable space after the last item.
                Spacer(Modifier.height(80.dp))
            }
        }
    }
}

/**
 * Shows a short toast message; the import callbacks call it on Main and the long
 * click calls it from the UI thread.
 */
private fun toast(context: Context, message: String) {
    // Toast.makeText needs a thread with a Looper, which is why the import callbacks switch to
    // Main before calling this.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Draws a pill-shaped button as styled Text. The caller's modifier comes first, so a weight from
 * the Row applies. When disabled, the fill changes to 0xFF333333 and clickable ignores taps, but
 * the text color is still chosen from the passed color, not from the disabled fill.
 */
@Composable
private fun ImportButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The dark button background gets white text, any other gets black
    val textColor = if (color == Color(0xFF2A2A33)) Color.White else Color.Black
    // Clipping before background makes the fill rounded, and padding after clickable puts the 12dp
    // vertical padding inside the touch area.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (enabled) color else Color(0xFF333333))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        color = textColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
