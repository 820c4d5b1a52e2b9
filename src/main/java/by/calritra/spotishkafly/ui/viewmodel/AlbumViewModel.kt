/*
 * Loads one album's songs from the repository into a StateFlow the screen observes. It also relays
 * the player's like, playing and current-song state, plus queue and song updates, to the shared
 * CurrentSongState. A new load cancels the previous collection, so only the latest album's
 * responses reach albumSongs.
 */
package by.calritra.spotishkafly.ui.viewmodel

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.ui.repository.AppRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** An album's songs, and the current song shared with the player through [CurrentSongState]. */
@HiltViewModel
class AlbumViewModel @Inject constructor(
    private val repository: AppRepository,
    private val currentSongState: CurrentSongState,
) : ViewModel() {

    /**
     * Starts as Loading, so the screen shows a loading state before the first emission; each
     * response from the repository then replaces it.
     */
    private val _albumSongs = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val albumSongs: StateFlow<Response<List<SongsModel>>> = _albumSongs

    private var loadJob: Job? = null

    /**
     * These getters read through to the shared state on every access, so this screen sees the same
     * values the player writes.
     */
    val likeState: State<Boolean> get() = currentSongState.likeState
    val currentSongPlayingState: State<Boolean> get() = currentSongState.currentSongPlayingState
    val currentSongId: State<Int> get() = currentSongState.currentSongId

    /** album is the album's name or Spotify id, artist its artists (as albumRoute gives them). */
    fun loadAlbumSongs(album: String, artist: String) {
        // Cancelling first stops an older album's flow from overwriting this album's songs after
        // they arrive.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            repository.provideAlbumSongs(album, artist).collect { _albumSongs.value = it }
        }
    }

    fun updateLikeState(liked: Boolean) = currentSongState.updateLikeState(liked)

    fun updateQueue(songs: List<SongsModel>) = currentSongState.updateQueue(songs)

    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) =
        currentSongState.updateSongState(coverUri, title, singer, playing, id, index, album)
}
