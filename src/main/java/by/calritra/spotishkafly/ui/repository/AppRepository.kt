/*
 * Gathers the song lists the UI shows: a single Api instance serves most requests, which pass
 * through unchanged, and the liked list is assembled here. The liked list joins liked songs found
 * in the device stores with every track saved to the Spotify account. The saved tracks are fetched
 * in pages of 50, and the flow emits Loading before a single Success or Error.
 */
package by.calritra.spotishkafly.ui.repository

import android.content.Context
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.api.SpotifyTokenProvider
import by.calritra.spotishkafly.data.api.getArtistOverview
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.ArtistOverviewModel
import by.calritra.spotishkafly.data.entity.PodcastModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.getLikedSongIds
import by.calritra.spotishkafly.data.preferences.getLocalSongs
import by.calritra.spotishkafly.data.preferences.getSongsByIds
import com.obdenix.spotify.Spotify
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The songs the view models and the media session show, from [Api] and the stores on the device. */
@Singleton
class AppRepository @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Shared by all methods below; provideLikedSongs uses it only to convert saved tracks into
     * song models.
     */
    val api = Api(context)

    /**
     * The tracks saved on Spotify, then the downloaded and local songs whose ids are stored as liked.
     * Without a sign-in only the stored ones.
     */
    fun provideLikedSongs(): Flow<Response<List<SongsModel>>> = flow {
        emit(Response.Loading())
        // Liked ids are matched against downloaded and local songs together, so a song held in
        // both stores can appear twice until distinctBy removes it.
        val stored = getSongsByIds(getLikedSongIds(context), context.getDownloadedSongs() + getLocalSongs(context))
        if (!SpotifyTokenProvider.ensureToken(context)) {
            emit(Response.Success(stored.distinctBy { it.id }))
            return@flow
        }
        // Any exception while paging becomes the Error below, and then the stored songs are not
        // emitted either.
        runCatching {
            val saved = mutableListOf<SongsModel>()
            do {
                // The offset is the count gathered so far: with a total of 120 the pages start at
                // 0, 50 and 100, and the loop stops once 120 are held.
                val page = Spotify.myTracks(limit = 50, offset = saved.size).getOrThrow()
                saved += page.items.map { api.toSongModel(it.track) }
            } while (page.items.isNotEmpty() && saved.size < page.total)
            // Merged ahead of the stored songs, so distinctBy keeps the Spotify copy when both
            // have the same id.
            saved
        }.fold(
            onSuccess = { saved -> emit(Response.Success((saved + stored).distinctBy { it.id })) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    fun providePlaylistSongs(id: String): Flow<Response<List<SongsModel>>> = api.getPlaylistSongs(id)

    fun provideAlbumSongs(name: String, artists: String): Flow<Response<List<SongsModel>>> = api.getAlbumSongs(name, artists)

    fun searchSongs(query: String): Flow<Response<List<SongsModel>>> = api.searchSongs(query)

    fun providePlaylist(id: String): Flow<Response<AlbumsModel>> = api.getPlaylist(id)

    fun provideArtistOverview(name: String, id: String): Flow<Response<ArtistOverviewModel>> = api.getArtistOverview(name, id)

    fun provideArtistSongs(name: String): Flow<Response<List<SongsModel>>> = api.getArtistSongs(name)

    fun provideArtistReleases(id: String): Flow<Response<List<AlbumsModel>>> = api.getArtistReleases(id)

    /**
     * Unlike its neighbours, this is a suspend call that returns the show or null rather than a
     * Response flow.
     */
    suspend fun provideShow(id: String): PodcastModel? = api.getShow(id)

    fun provideShowEpisodes(id: String): Flow<Response<List<SongsModel>>> = api.getShowEpisodes(id)
}
