/*
 * Shows one podcast show and its episodes. It asks ShowViewModel to load the show, then collects
 * the show details and the episode response, and builds the visible list by filtering on the
 * search text and ordering by the sort choice saved for this show. A LazyColumn holds a back
 * button, a header with cover, name, publisher and an add-all-to-queue control, then the search
 * field, a sort chip and the episode rows. Tapping a row makes the visible list the view model's
 * queue, records the song state and starts playback through SongPlayer; swiping a row runs a
 * play-next action. The sort chip opens a bottom sheet that changes the sort and saves it for this
 * show.
 */
package by.calritra.spotishkafly.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.ShowSortOption
import by.calritra.spotishkafly.data.preferences.isShowSortDescending
import by.calritra.spotishkafly.data.preferences.getShowSortOption
import by.calritra.spotishkafly.data.preferences.setShowSort
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.components.SwipeToPlayNextWrapper
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import by.calritra.spotishkafly.ui.viewmodel.ShowViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import noxid.fox.sckit.VMPPBridge

@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun ShowScreen(navController: NavController, showId: String, showName: String = "") {
    val showViewModel: ShowViewModel = hiltViewModel()
    val playerViewModel: PlayerViewModel = hiltViewModel()
    val context = LocalContext.current
    // Keyed on showId, so loading runs once when the screen enters and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(showId) {
        showViewModel.loadShow(showId)
    }
    val response by showViewModel.episodes.collectAsState()
    val podcast by showViewModel.show.collectAsState()
    // Any response that is not Success, such as loading or an error, gives an empty episode list.
    // The header, the add-all control and the rows all read from this list.
    val success = response as? Response.Success<List<SongsModel>>
    val data: List<SongsModel> = success?.data ?: emptyList()
    // Keyed on showId, so opening another show clears the search text. The two sort states below
    // are then read again from this show's saved preferences.
    val searchQueryState = remember(showId) { mutableStateOf("") }
    val searchQuery by searchQueryState
    val sortOptionState = remember(showId) { mutableStateOf(getShowSortOption(context, showId)) }
    val sortOption by sortOptionState
    val sortDescendingState = remember(showId) { mutableStateOf(isShowSortDescending(context, showId)) }
    val sortDescending by sortDescendingState
    // Not keyed on showId, so whether the sort sheet is open stays as it is when the id changes.
    val sheetVisibleState = remember { mutableStateOf(false) }
    var sheetVisible by sheetVisibleState
    // The list is rebuilt only when the data, query or sort state changes. Filtering comes first,
    // so sorting only touches the matches.
    val list: List<SongsModel> = remember(data, searchQuery, sortOption, sortDescending) {
        // A blank query, including one made only of spaces, applies no filter. The close icon
        // below checks isNotEmpty, so for "  " the icon shows while every episode stays visible.
        val filtered = if (searchQuery.isBlank()) {
            data
        } else {
            data.filter {
                // The match is a case-insensitive substring of either the title or the singer. For
                // example, "live" matches the title "Alive Again".
                it.title.contains(searchQuery, ignoreCase = true) ||
                    it.singer.contains(searchQuery, ignoreCase = true)
            }
        }
        when (sortOption) {
            // DATE keeps the order the view model delivered when descending and reverses it when
            // ascending. No date field is compared here.
            ShowSortOption.DATE -> if (sortDescending) filtered else filtered.reversed()
            ShowSortOption.TITLE -> if (sortDescending) {
                // Titles are lowercased before comparing, so "abc" and "ABC" count as equal.
                // sortedWith is stable, so equal titles keep their filtered order.
                filtered.sortedWith { a, b ->
                    b.title.lowercase().compareTo(a.title.lowercase())
                }
            } else {
                filtered.sortedWith { a, b ->
                    a.title.lowercase().compareTo(b.title.lowercase())
                }
            }
            ShowSortOption.DURATION -> if (sortDescending) {
                // Duration sorts by durationMs alone. Equal durations keep their filtered order
                // because the sort is stable.
                filtered.sortedWith { a, b -> b.durationMs.compareTo(a.durationMs) }
            } else {
                filtered.sortedWith { a, b -> a.durationMs.compareTo(b.durationMs) }
            }
        }
    }
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(AppBackground).statusBarsPadding()
        ) {
            // This back icon has no ripple (indication is null) and pops one destination with
            // navigateUp.
            item {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = VMPPBridge.decryptString(28319),
                    modifier = Modifier.padding(16.dp).size(26.dp).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { navController.navigateUp() },
                    tint = Color.White
                )
            }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Until the show details arrive, the cover falls back to the first episode's
                    // cover. If both are missing or fail to load, the placeholder drawable is
                    // shown.
                    GlideImage(
                        model = podcast?.coverUri ?: data.firstOrNull()?.coverUri,
                        contentDescription = null,
                        modifier = Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                        failure = placeholder(R.drawable.placeholder)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // showName shows until the show is loaded.
                    Text(
                        text = podcast?.name ?: showName,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The publisher line appears only when the show is loaded and its publisher is
                    // not blank.
                    podcast?.publisher?.takeIf { it.isNotBlank() }?.let { publisher ->
                        Text(text = publisher, color = Color(0xFFB3B3B3), fontSize = 13.sp)
                    }
                    // This control reads the full data, not the filtered list, so it queues every
                    // loaded episode in view-model order whatever the search or sort.
                    if (data.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Icon(
                            painter = painterResource(R.drawable.ic_queue_add),
                            contentDescription = "Add all to queue",
                            modifier = Modifier.size(24.dp).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Episodes are added one call at a time, in list order. The toast
                                // then reports data.size, for example 12 for a show with 12
                                // episodes.
                                data.forEach { playerViewModel.addToQueue(it) }
                                Toast.makeText(
                                    context, context.getString(R.string.liked_songs_added_to_queue, data.size), Toast.LENGTH_SHORT
                                ).show()
                            },
                            tint = Color.White
                        )
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(20.dp, 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .height(55.dp)
                        .background(Color.White)
                        .padding(10.dp, 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_search_big),
                        contentDescription = VMPPBridge.decryptString(20190),
                        modifier = Modifier.size(24.dp),
                        tint = Color.Black
                    )
                    // Each keystroke writes the query state. That changes a key of the list's
                    // remember, so the filter and sort run again on the next composition.
                    TextField(
                        value = searchQuery,
                        onValueChange = { text -> searchQueryState.value = text },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle.Default.copy(
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight(500)
                        ),
                        placeholder = { Text(text = "Search") },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            cursorColor = Color.Black,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                    // The clear icon shows for any non-empty text and resets the query to the
                    // empty string.
                    if (searchQuery.isNotEmpty()) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = VMPPBridge.decryptString(19001),
                            modifier = Modifier.size(24.dp).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { searchQueryState.value = "" },
                            tint = Color.Black
                        )
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(20.dp, 0.dp, 20.dp, 8.dp),
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Tapping the chip only opens the sheet; the sort changes only when a row in
                    // the sheet is picked.
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(Color(0xFF2A2A30))
                            .clickable { sheetVisible = true }
                            .padding(14.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label shows the current option together with its direction.
                        Text(
                            text = sortOption.getDescriptiveLabel(context, sortDescending),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Sort Options",
                            modifier = Modifier.size(16.dp).padding(start = 4.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            // The no-results message appears only for a non-blank query with no match. An empty
            // show with no query shows no message.
            if (list.isEmpty() && searchQuery.isNotBlank()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = VMPPBridge.decryptString(29119) + searchQuery + "\"",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
            // While loading, data is empty, so this loader item sits below the search and sort
            // controls with no rows under it.
            if (response is Response.Loading) {
                item(content = ComposableSingletonsShowScreenKt.loaderLambda)
            }
            // Rows are placed by index without stable keys, so i is the song's position in the
            // filtered, sorted list.
            items(list.size) { i ->
                val song = list[i]
                SwipeToPlayNextWrapper({
                    // Swiping builds a PlayNextAction for this song and runs it at once.
                    PlayNextAction(playerViewModel, song, context).invoke()
                }) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(AppBackground)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // The queue is set before the song state, so the index i passed
                                // next points into this same visible list. For example, tapping
                                // the third row under a search queues only the matches and passes
                                // index 2.
                                showViewModel.updateQueue(list)
                                showViewModel.updateSongState(
                                    song.coverUri, song.title, song.singer, true, song.id, i, song.album
                                )
                                // Playback uses the song's url and a "song/" tag made from the
                                // song id.
                                SongPlayer.playSong(song.url, context, "song/" + song.id)
                            }
                            .padding(16.dp, 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GlideImage(
                            model = song.coverUri,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
                            contentScale = ContentScale.Crop,
                            failure = placeholder(R.drawable.placeholder)
                        )
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text(
                                text = song.title,
                                color = if (song.id == showViewModel.currentSongId.value) Color(0xFF1ED760) else Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = song.singer,
                                color = Color(0xFFB3B3B3),
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            // A fixed item ends the list after the last row.
            item(content = ComposableSingletonsShowScreenKt.showSpacerLambda)
        }
        // The sheet is drawn in the Box above the list, and dismissing it only clears the
        // visibility flag.
        if (sheetVisible) {
            ModalBottomSheet(
                onDismissRequest = { sheetVisible = false },
                containerColor = Color(0xFF1A1A1A)
            ) {
                Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                    Text(
                        text = "Sort by",
                        modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 12.dp),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    HorizontalDivider(color = Color(0xFF2A2A2A))
                    Spacer(modifier = Modifier.height(4.dp))
                    // One row is drawn for each enum entry. The when below has no else branch, so
                    // it must cover every entry.
                    for (option in ShowSortOption.entries) {
                        val selected = option == sortOption
                        val icon = when (option) {
                            ShowSortOption.DATE -> Icons.Default.DateRange
                            ShowSortOption.TITLE -> Icons.AutoMirrored.Filled.List
                            ShowSortOption.DURATION -> Icons.Default.Menu
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The chosen option again turns the direction; another starts in
                                // the direction its row shows. The choice is kept for this show.
                                sortDescendingState.value = if (selected) !sortDescending else option == ShowSortOption.DATE
                                // The direction state is set first, so setShowSort below saves the
                                // new direction along with the option, not the old one.
                                sortOptionState.value = option
                                setShowSort(context, showId, option, sortDescendingState.value)
                                sheetVisibleState.value = false
                            }.padding(16.dp, 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = if (selected) AppPalette else Color.White
                            )
                            Spacer(modifier = Modifier.width(18.dp))
                            Text(
                                text = option.getDescriptiveLabel(context, if (selected) sortDescending else option == ShowSortOption.DATE),
                                modifier = Modifier.weight(1f),
                                color = if (selected) AppPalette else Color.White,
                                fontSize = 15.sp
                            )
                            // Only the selected row shows an arrow: down for descending, up for
                            // ascending.
                            if (selected) {
                                Icon(
                                    imageVector = if (sortDescending) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = AppPalette
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
        }
    }
}
