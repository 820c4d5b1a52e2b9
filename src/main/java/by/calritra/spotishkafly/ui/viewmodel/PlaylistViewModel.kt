/*
 * Keeps a playlist's header and its songs as two StateFlows that the repository fills, and
 * forwards queue and song-state changes to the shared CurrentSongState. loadPlaylist starts one
 * job that collects both repository flows at the same time. The screen observes playlist, songs
 * and currentSongId.
 */
package by.calritra.spotishkafly.ui.viewmodel

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.ui.repository.AppRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A playlist's header and songs. The songs come page by page: each emission holds every song
 * loaded so far.
 */
@HiltViewModel
class PlaylistViewModel @Inject constructor(
    private val repository: AppRepository,
    private val currentSongState: CurrentSongState,
) : ViewModel() {

    /**
     * Starts as Loading so the screen has a state to show before loadPlaylist runs. After that,
     * each value the repository emits replaces it.
     */
    private val _playlist = MutableStateFlow<Response<AlbumsModel>>(Response.Loading())
    val playlist: StateFlow<Response<AlbumsModel>> = _playlist

    private val _songs = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val songs: StateFlow<Response<List<SongsModel>>> = _songs

    /**
     * The job of the latest loadPlaylist call, kept so that the next call can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * A getter over the shared state rather than a copy, so it always follows whatever song is
     * current.
     */
    val currentSongId: State<Int> get() = currentSongState.currentSongId

    /** Also run again after a song is removed from a local playlist. */
    fun loadPlaylist(playlistId: String) {
        // Cancelling first keeps an earlier playlist's flows from overwriting the new playlist's
        // values. Cancelling the parent job also cancels the child launch inside it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The header is collected in a child coroutine so both flows run together; collected
            // inline, the songs would wait until the header flow completed.
            launch { repository.providePlaylist(playlistId).collect { _playlist.value = it } }
            repository.providePlaylistSongs(playlistId).collect { _songs.value = it }
        }
    }

    fun updateQueue(songs: List<SongsModel>) = currentSongState.updateQueue(songs)

    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) =
        currentSongState.updateSongState(coverUri, title, singer, playing, id, index, album)
}
