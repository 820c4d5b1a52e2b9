/*
 * Loads the playlists of one browse category through its own Api instance into a StateFlow that
 * starts as Loading.
 */
package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.LibraryEntry
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The playlists of one browse category. */
@HiltViewModel
class CategoryViewModel @Inject constructor(@ApplicationContext context: Context) : ViewModel() {

    private val api = Api(context)

    private val _playlists = MutableStateFlow<Response<List<LibraryEntry>>>(Response.Loading())
    val playlists: StateFlow<Response<List<LibraryEntry>>> = _playlists

    fun load(genre: String) {
        // Each call starts a new collection without stopping earlier ones, and every emission
        // replaces playlists with the latest response.
        viewModelScope.launch { api.getCategoryPlaylists(genre).collect { _playlists.value = it } }
    }
}
