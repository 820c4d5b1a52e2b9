package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.ProfileCache
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.api.SpotifyTokenProvider
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.LibraryEntry
import by.calritra.spotishkafly.data.entity.SongsModel
import com.obdenix.spotify.Spotify
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch

/** The home feed: the library's entries, the latest releases and the followed artists' top songs. */
@HiltViewModel
class HomeViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {

    private val api = Api(context)

    private val _library = MutableStateFlow<Response<List<LibraryEntry>>>(Response.Loading())
    val library: StateFlow<Response<List<LibraryEntry>>> = _library

    private val _releases = MutableStateFlow<Response<List<AlbumsModel>>>(Response.Loading())
    val releases: StateFlow<Response<List<AlbumsModel>>> = _releases

    private val _topSongs = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val topSongs: StateFlow<Response<List<SongsModel>>> = _topSongs

    init {
        ProfileCache.ensure(context)
        viewModelScope.launch { api.getHomeFeed().collect { _library.value = it } }
        viewModelScope.launch { _releases.value = loadReleases() }
        viewModelScope.launch { _topSongs.value = loadTopSongs() }
    }

    private suspend fun loadReleases(): Response<List<AlbumsModel>> {
        if (!SpotifyTokenProvider.ensureToken(context)) return Response.Error(context.getString(R.string.error_spotify_not_authenticated))
        return Spotify.newReleases(20).fold(
            onSuccess = { page -> Response.Success(with(api) { page.items.map { it.toAlbumModel() } }) },
            onFailure = { Response.Error(it.message ?: context.getString(R.string.error_generic)) },
        )
    }

    /** The top songs of the first followed artists, each song once, at most [TOP_SONGS]. */
    private suspend fun loadTopSongs(): Response<List<SongsModel>> {
        val artists = when (val response = api.getArtists().last()) {
            is Response.Success -> response.data
            is Response.Error -> return Response.Error(response.error)
            is Response.Loading -> emptyList()
        }
        val songs = artists.take(TOP_ARTISTS).flatMap { artist ->
            (api.getArtistSongs(artist.name).last() as? Response.Success)?.data.orEmpty()
        }
        return Response.Success(songs.distinctBy { it.spotifyTrackId }.take(TOP_SONGS))
    }

    private companion object {
        const val TOP_ARTISTS = 3
        const val TOP_SONGS = 10
    }
}
