/*
 * Builds the home feed when the view model is created. init ensures the profile cache and starts
 * one coroutine per section, each writing its own StateFlow that starts as Loading. The release,
 * show and audiobook sections go through loadPage, which checks the Spotify token first. Top songs
 * come from the followed artists, and recent episodes come from the saved shows. Shows and
 * episodes share one coroutine because loadRecentEpisodes reads the shows result written just
 * before it.
 */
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
import by.calritra.spotishkafly.data.entity.PodcastModel
import by.calritra.spotishkafly.data.entity.SongsModel
import com.obdenix.spotify.Spotify
import com.obdenix.spotify.models.SpotifyPaging
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch

/**
 * The home feed: the library's entries, the latest releases, the followed artists' top songs, the
 * saved shows with their recent episodes, and the saved audiobooks.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {

    private val api = Api(context)

    private val _library = MutableStateFlow<Response<List<LibraryEntry>>>(Response.Loading())
    val library: StateFlow<Response<List<LibraryEntry>>> = _library

    private val _releases = MutableStateFlow<Response<List<AlbumsModel>>>(Response.Loading())
    val releases: StateFlow<Response<List<AlbumsModel>>> = _releases

    private val _topSongs = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val topSongs: StateFlow<Response<List<SongsModel>>> = _topSongs

    private val _shows = MutableStateFlow<Response<List<PodcastModel>>>(Response.Loading())
    val shows: StateFlow<Response<List<PodcastModel>>> = _shows

    private val _episodes = MutableStateFlow<Response<List<SongsModel>>>(Response.Loading())
    val episodes: StateFlow<Response<List<SongsModel>>> = _episodes

    private val _audiobooks = MutableStateFlow<Response<List<PodcastModel>>>(Response.Loading())

    /** Each audiobook as a podcast, its authors in the publisher's place. */
    val audiobooks: StateFlow<Response<List<PodcastModel>>> = _audiobooks

    init {
        ProfileCache.ensure(context)
        viewModelScope.launch { api.getHomeFeed().collect { _library.value = it } }
        viewModelScope.launch { _releases.value = loadPage({ Spotify.newReleases(20) }) { it.toAlbumModel() } }
        viewModelScope.launch { _topSongs.value = loadTopSongs() }
        // Order matters here: _shows must hold its result before loadRecentEpisodes reads it. If
        // shows failed, episodes come out as an empty Success.
        viewModelScope.launch {
            _shows.value = loadPage({ Spotify.myShows(20, 0) }) { it.toPodcastModel() }
            _episodes.value = loadRecentEpisodes()
        }
        viewModelScope.launch {
            _audiobooks.value = loadPage({ Spotify.myAudiobooks(20, 0) }) { book ->
                PodcastModel(book.id, book.name, book.authors.joinToString(", ") { it.name }, book.images.firstOrNull()?.url.orEmpty())
            }
        }
    }

    /** The first page of [fetch], each item made a model by [toModel]. */
    private suspend fun <T, M> loadPage(fetch: suspend () -> Result<SpotifyPaging<T>>, toModel: Api.(T) -> M): Response<List<M>> {
        // Without a token, no request is made and the section shows the not-authenticated message
        // instead.
        if (!SpotifyTokenProvider.ensureToken(context)) return Response.Error(context.getString(R.string.error_spotify_not_authenticated))
        // Only the first page's items are mapped. A fetch failure becomes an Error carrying its
        // message, or the generic message when it has none.
        return fetch().fold(
            onSuccess = { page -> Response.Success(page.items.map { api.toModel(it) }) },
            onFailure = { Response.Error(it.message ?: context.getString(R.string.error_generic)) },
        )
    }

    /** The newest episodes (a show lists its newest first) of each saved show, at most [SHOW_EPISODES] a show. */
    private suspend fun loadRecentEpisodes(): Response<List<SongsModel>> {
        val shows = (_shows.value as? Response.Success)?.data.orEmpty()
        return Response.Success(shows.flatMap { show ->
            (api.getShowEpisodes(show.id).last() as? Response.Success)?.data.orEmpty().take(SHOW_EPISODES)
        })
    }

    /** The top songs of the first followed artists, each song once, at most [TOP_SONGS]. */
    private suspend fun loadTopSongs(): Response<List<SongsModel>> {
        // A Loading final response counts as no artists and yields an empty Success; an Error is
        // passed through.
        val artists = when (val response = api.getArtists().last()) {
            is Response.Success -> response.data
            is Response.Error -> return Response.Error(response.error)
            is Response.Loading -> emptyList()
        }
        val songs = artists.take(TOP_ARTISTS).flatMap { artist ->
            (api.getArtistSongs(artist.name).last() as? Response.Success)?.data.orEmpty()
        }
        // Duplicates are dropped by Spotify track id before the cap. For example, three artists
        // with 10 songs each, 4 of them repeated, leave 26 songs, cut to the first 10 in artist
        // order.
        return Response.Success(songs.distinctBy { it.spotifyTrackId }.take(TOP_SONGS))
    }

    private companion object {
        /**
         * How many followed artists feed top songs, the top-songs cap, and how many episodes are
         * kept per show.
         */
        const val TOP_ARTISTS = 3
        const val TOP_SONGS = 10
        const val SHOW_EPISODES = 3
    }
}
