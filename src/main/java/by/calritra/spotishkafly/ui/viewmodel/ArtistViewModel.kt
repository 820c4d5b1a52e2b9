/*
 * Loads an artist page. loadArtist collects the overview, and for any response that is an error or
 * has no top tracks, it searches songs by the artist's name into songs. loadReleases collects the
 * artist's releases. Both use one job, so calling either cancels whatever the other was still
 * collecting. Playback changes go to the shared CurrentSongState.
 */
package by.calritra.spotishkafly.ui.viewmodel

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.ArtistOverviewModel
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
 * An artist's overview, with the artist's songs found by name when the overview has no top
 * tracks, and the artist's releases.
 */
@HiltViewModel
class ArtistViewModel @Inject constructor(
    private val repository: AppRepository,
    private val currentSongState: CurrentSongState,
) : ViewModel() {

    private val _overview = MutableStateFlow<Response<ArtistOverviewModel>>(Response.Loading())
    val overview: StateFlow<Response<ArtistOverviewModel>> = _overview

    private val _songs = MutableStateFlow<List<SongsModel>>(emptyList())
    val songs: StateFlow<List<SongsModel>> = _songs

    private val _releases = MutableStateFlow<Response<List<AlbumsModel>>>(Response.Loading())
    val releases: StateFlow<Response<List<AlbumsModel>>> = _releases

    private var loadJob: Job? = null

    val currentSongId: State<Int> get() = currentSongState.currentSongId

    fun loadArtist(artistId: String, artistName: String) {
        loadJob?.cancel()
        // Cleared before loading, so the previous artist's fallback songs do not show under this
        // one.
        _songs.value = emptyList()
        loadJob = viewModelScope.launch {
            repository.provideArtistOverview(artistName, artistId).collect { response ->
                _overview.value = response
                // Loading responses trigger no search; an Error, or a Success with empty
                // topTracks, does.
                val noTopTracks = response is Response.Error ||
                    (response is Response.Success && response.data.topTracks.isEmpty())
                if (noTopTracks) {
                    // Uses the name the overview returned, or the name passed in when the overview
                    // failed or its name is blank.
                    val name = (response as? Response.Success)?.data?.name?.ifBlank { null } ?: artistName
                    // Collected inline, so the overview flow's next emission waits until this song
                    // search finishes. Error and Loading song responses leave songs unchanged.
                    repository.provideArtistSongs(name).collect { songs ->
                        if (songs is Response.Success) _songs.value = songs.data
                    }
                }
            }
        }
    }

    fun loadReleases(artistId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            repository.provideArtistReleases(artistId).collect { _releases.value = it }
        }
    }

    fun updateQueue(songs: List<SongsModel>) = currentSongState.updateQueue(songs)

    fun updateSongState(coverUri: String, title: String, singer: String, playing: Boolean, id: Int, index: Int, album: String) =
        currentSongState.updateSongState(coverUri, title, singer, playing, id, index, album)
}
