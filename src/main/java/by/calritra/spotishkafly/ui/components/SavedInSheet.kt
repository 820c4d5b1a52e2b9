/*
 * Shows a modal bottom sheet where one song can be toggled in and out of Liked Songs, local
 * playlists and remote Spotify playlists, and where a new local playlist holding the song can be
 * created. When the sheet opens, a one-time effect loads the local playlists and drops duplicates.
 * It then fetches the remote list off the main thread, excluding any remote playlist whose id or
 * name matches a local one. Local and remote rows share one selection map keyed by playlist id; an
 * entry there overrides stored membership. Each remote row fills its own entry lazily through
 * syncPlaylistSelection.
 */
package by.calritra.spotishkafly.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.SpotifySync
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.isSongLiked
import by.calritra.spotishkafly.data.preferences.removeLikedSongId

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.obdenix.spotify.models.SpotifyPlaylist

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import noxid.fox.sckit.VMPPBridge

/**
 * Keeps a remote playlist only if its trimmed id is not in localIds and its trimmed, lowercased
 * name is not in localNames; a null result from getOrFetchPlaylists becomes an empty list. For
 * example, a local "Road Trip" normalizes to "road trip", so a remote " road trip " is dropped
 * even when its id differs. Remote ids are only trimmed, with no prefix stripping.
 */
private suspend fun findRemotePlaylists(
    localIds: Set<String>,
    localNames: Set<String>
): List<SpotifyPlaylist> {
    return getOrFetchPlaylists().orEmpty().filter { playlist ->
        val name = playlist.name.trim().lowercase(Locale.ROOT)
        val id = playlist.id.trim()
        name !in localNames && id !in localIds
    }
}

/**
 * Fills the selection map entry for one remote playlist with whether the song's Spotify track is
 * in it; it is called from a LaunchedEffect, so it runs in that effect's coroutine.
 */
private suspend fun syncPlaylistSelection(
    selections: MutableMap<String, Boolean>,
    playlist: SpotifyPlaylist,
    model: SongsModel,
    context: Context
) {
    // A blank track id returns without writing, so the map keeps no entry and the remote row,
    // which tests for == true, shows the add icon.
    val trackId = model.spotifyTrackId.takeIf { it.isNotBlank() } ?: return
    // Only queried when the map holds no entry for this playlist. A LazyColumn item that scrolls
    // out and back restarts its LaunchedEffect, so without this guard every return would repeat
    // the lookup and could overwrite a state the user just set by tapping; a tap made while the
    // lookup runs wins over its result too.
    if (playlist.id !in selections) {
        // Both true and false results are stored, so from then on the entry counts as known and
        // later effect restarts skip the lookup.
        selections.putIfAbsent(playlist.id, SpotifySync.isInPlaylist(context, playlist.id, trackId))
    }
}

/**
 * Accent used for the selected check, the local badge, the New playlist and Create links and the
 * text cursor.
 */
private val SpotifyGreen = Color(0xFF1ED760)

/**
 * One tappable row: a caller-supplied 48dp leading image, a one-line title, an optional local
 * badge and subtitle, and a trailing icon that shows a check when selected and a plus otherwise.
 */
@Composable
private fun SavedInRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    isLocal: Boolean = false,
    leading: @Composable () -> Unit,
    onClick: () -> Unit
) {
    // Remembered per row so the same source survives recomposition; it is passed with a null
    // indication, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource, null) { onClick() }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading()
        // weight(1f) gives the text column all width left after the leading image and trailing
        // icon, which keeps the icon at the row's end while long titles are cut with an ellipsis.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp, end = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                fontSize = 15.sp,
                text = title,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Only local playlist rows get the phone badge before their subtitle.
                if (isLocal) {
                    Icon(
                        modifier = Modifier
                            .size(14.dp)
                            .padding(end = 3.dp),
                        imageVector = Icons.Default.PhoneAndroid,
                        contentDescription = null,
                        tint = SpotifyGreen
                    )
                }
                // A blank subtitle is not drawn at all; remote rows pass an empty string when the
                // playlist has no tracks info.
                if (subtitle.isNotBlank())
                    Text(
                        fontSize = 13.sp,
                        text = subtitle,
                        color = Color.Gray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
            }
        }
        // Both icons are decorative (null contentDescription); selected alone decides which one is
        // drawn.
        if (selected)
            Icon(
                modifier = Modifier.size(26.dp),
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = SpotifyGreen
            )
        else
            Icon(
                modifier = Modifier.size(26.dp),
                imageVector = Icons.Default.Add,
                contentDescription = null,
                tint = Color(0xFFB3B3B3)
            )
    }
}

/**
 * Bottom sheet for one song. onDismissRequest is handed straight to ModalBottomSheet, and
 * onSavedChange receives the new liked state after every tap on the Liked Songs row. The context
 * is used for preference reads and writes, Spotify sync calls and toasts.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun SavedInSheet(
    model: SongsModel,
    context: Context,
    onDismissRequest: () -> Unit,
    onSavedChange: (Boolean) -> Unit = {}
) {
    // Strings are resolved here in composable scope because stringResource cannot be called from
    // createNow or from click and keyboard callbacks, which only capture these values.
    val title = stringResource(R.string.saved_in_sheet_title)
    val newPlaylistAction = stringResource(R.string.new_playlist_action)
    val playlistNamePlaceholder = stringResource(R.string.playlist_name_placeholder)
    val createAction = stringResource(R.string.create_action)
    val creatingStatus = stringResource(R.string.creating_status)
    val cancelAction = stringResource(R.string.cancel_action)
    val likedSongsTitle = stringResource(R.string.liked_songs_title)
    val likedTracksDescription = stringResource(R.string.liked_tracks_description)
    val localStorageDescription = stringResource(R.string.local_storage_description)
    val savedDescription = stringResource(R.string.saved_description)
    val addDescription = stringResource(R.string.add_description)
    val playlistCreatedTemplate = stringResource(R.string.playlist_created_template)
    val defaultPlaylistName = stringResource(R.string.default_playlist_name)
    val songSingular = stringResource(R.string.song_singular)
    val songsPlural = stringResource(R.string.songs_plural)

    // skipPartiallyExpanded opens the sheet straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read from preferences once, keyed by the song id as a string; afterwards only the Liked
    // row's own taps change it.
    val isLiked = remember { mutableStateOf(isSongLiked(context, model.id.toString())) }
    // Empty until the opening effect loads the stored playlists.
    val localPlaylists = remember { mutableStateOf<List<LocalPlaylist>>(emptyList()) }
    val newPlaylistName = remember { mutableStateOf("") }
    // null means the remote fetch has not finished; the list renders it as no rows.
    val remotePlaylists = remember { mutableStateOf<List<SpotifyPlaylist>?>(null) }
    // Holds per-playlist "song is in it" flags keyed by playlist id, shared by local and remote
    // rows. A missing entry means unknown, not false; the two row kinds read that differently.
    val remoteSelection = remember { mutableStateMapOf<String, Boolean>() }
    // Set true at the start of createNow and false at its end; the New playlist link, the name
    // field, Create and Cancel are disabled while it is true.
    val adding = remember { mutableStateOf(false) }
    // While true, the name field and the Create/Cancel row are shown.
    val isCreating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Creates a local playlist holding this song, marks its row as added, and closes the name
    // field.
    fun createNow(name: String) {
        adding.value = true
        val now = System.currentTimeMillis()
        val playlist = LocalPlaylist("local_pl_$now", name, model.coverUri, listOf(model), now)
        LocalPlaylistPref.savePlaylist(context, playlist)
        // Writing true here makes the new row show its check at once, without a stored membership
        // lookup.
        remoteSelection[playlist.id] = true
        // Appended at the end, so the new row shows after the existing local rows.
        localPlaylists.value = localPlaylists.value + playlist
        // Passes null to the home cache's library, as every local playlist toggle below also does.
        Api.HomeCache.setLibrary(null)
        // The template goes through String.format, so the chosen name fills its placeholder.
        Toast.makeText(context, playlistCreatedTemplate.format(name), Toast.LENGTH_SHORT).show()
        newPlaylistName.value = ""
        isCreating.value = false
        adding.value = false
    }

    // Keyed on Unit, so it runs once when the sheet enters composition and not on recomposition.
    // Local playlists are ready before the remote fetch starts, since the exclusion sets come from
    // them.
    LaunchedEffect(Unit) {
        val local = LocalPlaylistPref.getLocalPlaylists(context)
        val seen = HashSet<String>()
        // Drop duplicates by cleaned id, falling back to the normalized name
        localPlaylists.value = local.filter { playlist ->
            val idKey = playlist.id.removePrefix("spotify:playlist:").removePrefix("playlist:").trim()
            val key = idKey.ifBlank { playlist.name.trim().lowercase(Locale.ROOT) }
            seen.add(key)
        }
        // Uses the same prefix stripping as the dedupe. Blank keys are left out, so they never
        // exclude a remote playlist by id.
        val localKeys = localPlaylists.value.map { it.id.removePrefix("spotify:playlist:").removePrefix("playlist:").trim() }.filter { it.isNotBlank() }.toSet()
        val localNames = localPlaylists.value
            .map { it.name.trim().lowercase(Locale.ROOT) }
            .toSet()
        // The fetch runs on the IO dispatcher, and the result is assigned back to state in the
        // effect's own context.
        remotePlaylists.value = withContext(Dispatchers.IO) {
            findRemotePlaylists(localKeys, localNames)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = Color(0xFF1A1A1A)
    ) {
        Column(
            modifier = Modifier.navigationBarsPadding()
        ) {
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    text = title,
                    color = Color.White
                )
                Text(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    text = newPlaylistAction,
                    color = SpotifyGreen,
                    modifier = Modifier.clickable(interactionSource, null, enabled = !adding.value) {
                        isCreating.value = true
                    }
                )
            }
            if (isCreating.value) {
                // The Done key creates the playlist as the Create button below does, and closes
                // the keyboard.
                TextField(
                    value = newPlaylistName.value,
                    onValueChange = { name ->
                        newPlaylistName.value = name
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    enabled = !adding.value,
                    placeholder = {
                        Text(text = playlistNamePlaceholder, color = Color.Gray)
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        createNow(newPlaylistName.value.trim().ifBlank { defaultPlaylistName })
                        defaultKeyboardAction(ImeAction.Done)
                    }),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF2A2A2A),
                        unfocusedContainerColor = Color(0xFF2A2A2A),
                        cursorColor = SpotifyGreen,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                Row(
                    modifier = Modifier
                        .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    val createInteractionSource = remember { MutableInteractionSource() }
                    Text(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        text = if (adding.value) creatingStatus else createAction,
                        color = if (adding.value) Color.Gray else SpotifyGreen,
                        modifier = Modifier.clickable(createInteractionSource, null, enabled = !adding.value) {
                            // The name is trimmed and a blank one falls back to the default name,
                            // so "  Gym " becomes "Gym" and "   " becomes the default. The Done
                            // key uses the same rule.
                            createNow(newPlaylistName.value.trim().ifBlank { defaultPlaylistName })
                        })
                    Spacer(Modifier.width(24.dp))
                    val cancelInteractionSource = remember { MutableInteractionSource() }
                    Text(
                        fontSize = 14.sp,
                        text = cancelAction,
                        color = Color.Gray,
                        modifier = Modifier.clickable(cancelInteractionSource, null, enabled = !adding.value) {
                            // Hides the field and discards the typed text without saving anything.
                            isCreating.value = false
                            newPlaylistName.value = ""
                        })
                }
            }

            // Capped at 420dp, so a long library scrolls inside the sheet instead of growing it.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp)
            ) {
                item {
                    // Liked Songs is always the first row. A tap flips the state first, so each
                    // later call sees the new value. It then adds or removes the song id in stored
                    // likes, passes the Spotify track id and new state to
                    // SpotifySync.setTrackSaved, and reports the state through onSavedChange.
                    SavedInRow(
                        title = likedSongsTitle,
                        subtitle = likedTracksDescription,
                        selected = isLiked.value,
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(
                                        Brush.linearGradient(
                                            listOf(
                                                Color(0xFF4A39EA),
                                                Color(0xFF868AE1)
                                            )
                                        )
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    modifier = Modifier.size(20.dp),
                                    imageVector = Icons.Default.Favorite,
                                    contentDescription = savedDescription,
                                    tint = Color.White
                                )
                            }
                        },
                        onClick = {
                            isLiked.value = !isLiked.value
                            if (isLiked.value)
                                addLikedSongId(context, model.id.toString())
                            else
                                removeLikedSongId(context, model.id.toString())
                            SpotifySync.setTrackSaved(context, model.spotifyTrackId, isLiked.value)
                            onSavedChange(isLiked.value)
                        }
                    )
                }

                // Local keys start with "local_" and remote keys with "remote_", so a local and a
                // remote playlist with the same id still get distinct LazyColumn keys.
                items(
                    count = localPlaylists.value.size,
                    key = { index -> "local_${localPlaylists.value[index].id}" }
                ) { index ->
                    val playlist = localPlaylists.value[index]
                    // A map entry wins. With no entry, stored membership is looked up on every
                    // recomposition, so unlike remote rows a missing entry is not read as false.
                    val isAdded = remoteSelection[playlist.id] ?: LocalPlaylistPref.isSongInPlaylist(context, playlist.id, model.id, model.spotifyTrackId)
                    // Exactly one song uses the singular string; any other count, zero included,
                    // replaces "%d" in the plural text, so 3 songs gives the plural with "3".
                    val localSubtitle = if (playlist.songs.size == 1) songSingular else songsPlural.replace("%d", playlist.songs.size.toString())

                    SavedInRow(
                        title = playlist.name,
                        subtitle = localSubtitle,
                        selected = isAdded,
                        isLocal = true,
                        leading = {
                            GlideImage(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop,
                                model = playlist.coverUri,
                                contentDescription = "",
                                loading = placeholder(R.drawable.placeholder),
                                failure = placeholder(R.drawable.placeholder)
                            )
                        },
                        onClick = {
                            if (remoteSelection[playlist.id] ?: LocalPlaylistPref.isSongInPlaylist(context, playlist.id, model.id, model.spotifyTrackId)) {
                                // The override is written after the stored change, then the shown
                                // playlists are read again so song counts refresh (duplicates
                                // dropped at load stay out). The home library cache is cleared
                                // after every toggle.
                                LocalPlaylistPref.removeSongFromPlaylist(context, playlist.id, model.id, model.spotifyTrackId)
                                remoteSelection[playlist.id] = false
                            } else {
                                // Adding passes the whole song model, while removal above passes
                                // only its ids.
                                LocalPlaylistPref.addSongToPlaylist(context, playlist.id, model)
                                remoteSelection[playlist.id] = true
                            }
                            localPlaylists.value = localPlaylists.value.map { LocalPlaylistPref.getLocalPlaylist(context, it.id) ?: it }
                            Api.HomeCache.setLibrary(null)
                        }
                    )
                }

                // While the fetch is pending the null list renders no remote rows.
                val remote = remotePlaylists.value ?: emptyList()
                items(
                    count = remote.size,
                    key = { index -> "remote_${remote[index].id}" }
                ) { index ->
                    val playlist = remote[index]
                    // Keyed on the playlist id and track id, so the lookup reruns if either
                    // changes for this item.
                    LaunchedEffect(playlist.id, model.spotifyTrackId) {
                        syncPlaylistSelection(remoteSelection, playlist, model, context)
                    }
                    // A missing entry counts as not added, so the row shows the plus icon until
                    // its lookup finishes.
                    val isAdded = remoteSelection[playlist.id] == true
                    // With no tracks info the subtitle is empty and hidden; a total of 1 takes the
                    // singular string.
                    val remoteSubtitle = playlist.tracks?.let { tracksInfo ->
                        if (tracksInfo.total == 1) songSingular else songsPlural.replace("%d", tracksInfo.total.toString())
                    } ?: ""

                    SavedInRow(
                        title = playlist.name,
                        subtitle = remoteSubtitle,
                        selected = isAdded,
                        isLocal = false,
                        leading = {
                            GlideImage(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop,
                                model = playlist.images.firstOrNull()?.url,
                                contentDescription = "",
                                loading = placeholder(R.drawable.placeholder),
                                failure = placeholder(R.drawable.placeholder)
                            )
                        },
                        onClick = {
                            if (model.spotifyTrackId.isNotBlank()) {
                                // The map is flipped before the sync call, so the row changes
                                // right away. The isAdded captured in this composition decides
                                // between remove and add. With a blank track id the tap does
                                // nothing.
                                remoteSelection[playlist.id] = !isAdded
                                if (isAdded) {
                                    SpotifySync.removeTrackFromPlaylist(context, playlist.id, model.spotifyTrackId)
                                } else {
                                    SpotifySync.addTrackToPlaylist(context, playlist.id, model.spotifyTrackId)
                                }
                            }
                        }
                    )
                }
            }
            // Leaves 10dp of empty space on every side below the list, above the navigation bar
            // padding.
            Spacer(Modifier.padding(10.dp))
        }
    }
}
