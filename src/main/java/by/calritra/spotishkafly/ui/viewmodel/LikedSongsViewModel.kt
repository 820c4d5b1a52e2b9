package by.calritra.spotishkafly.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.repository.AppRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The songs the Liked Songs page picks its liked ones from (Spotify's saved tracks and the stored songs). */
@HiltViewModel
class LikedSongsViewModel @Inject constructor(private val repository: AppRepository) : ViewModel() {

    private val _songs = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val songs: StateFlow<Response<List<SongsModel>>> = _songs

    init {
        viewModelScope.launch { repository.provideLikedSongs().collect { _songs.value = it } }
    }
}
