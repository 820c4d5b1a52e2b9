/*
 * Keeps a podcast show's header and its episode list for the screen, and forwards queue and
 * song-state changes to the shared CurrentSongState. loadShow clears the header, then starts one
 * job that fetches the show and collects the episode flow at the same time.
 */
package by.calritra.spotishkafly.ui.viewmodel

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.PodcastModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.ui.repository.AppRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A podcast show's header and episodes; an episode plays as a song. */
@HiltViewModel
class ShowViewModel @Inject constructor(
    private val repository: AppRepository,
    private val currentSongState: CurrentSongState,
) : ViewModel() {

    private val _episodes = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val episodes: StateFlow<Response<List<SongsModel>>> = _episodes

    /**
     * Null before the first fetch returns, and set to null again at the start of every loadShow.
     */
    private val _show = MutableStateFlow<PodcastModel?>(null)
    val show: StateFlow<PodcastModel?> = _show

    private var loadJob: Job? = null

    val currentSongId: State<Int> get() = currentSongState.currentSongId

    /** The header stays null when the show can't be fetched. */
    fun loadShow(showId: String) {
        loadJob?.cancel()
        // Clearing it here keeps the previous show's header from staying on screen while the new
        // one loads.
        _show.value = null
        loadJob = viewModelScope.launch {
            // The show is a single suspending fetch, not a flow. It runs in its own child so
            // collecting the episodes starts at once instead of waiting for it.
            launch { _show.value = repository.provideShow(showId) }
            repository.provideShowEpisodes(showId).collect { _episodes.value = it }
        }
    }

    fun updateQueue(songs: List<SongsModel>) = currentSongState.updateQueue(songs)

    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) =
        currentSongState.updateSongState(coverUri, title, singer, playing, id, index, album)
}
