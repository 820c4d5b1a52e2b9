/*
 * Serves Spotify data, fetched through the Spotify client library, as flows that emit Loading and
 * then one Success or Error. A flow first checks the HomeCache lists, then asks
 * SpotifyTokenProvider.ensureToken for a token, and drains paged endpoints through allPages. The
 * mappers turn Spotify models into the app's song, album, artist and podcast models. Each gets a
 * non-negative id from stableId over a typed key, and each song gets a url from songQuery. Several
 * flows delegate to helpers such as AlbumSongsFlow, emitArtistSongs and collectPlaylist, which
 * take this Api.
 */
package by.calritra.spotishkafly.data.api

import android.content.Context
import android.text.Html
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.ArtistsModel
import by.calritra.spotishkafly.data.entity.LibraryEntry
import by.calritra.spotishkafly.data.entity.PodcastModel
import by.calritra.spotishkafly.data.entity.SearchResults
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import com.obdenix.spotify.Spotify
import com.obdenix.spotify.models.SpotifyAlbum
import com.obdenix.spotify.models.SpotifyArtist
import com.obdenix.spotify.models.SpotifyEpisode
import com.obdenix.spotify.models.SpotifyPaging
import com.obdenix.spotify.models.SpotifyShow
import com.obdenix.spotify.models.SpotifyTrack
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import noxid.fox.sckit.VMPPBridge

/**
 * The app's way to Spotify data. Each flow emits Loading first, then Success or Error; the
 * library lists are kept in [HomeCache] once loaded.
 */
class Api(val context: Context) {

    /**
     * Library lists kept between screens. The library is dropped with setLibrary(null) when a
     * local playlist changes, and everything on restore.
     */
    object HomeCache {
        /**
         * Volatile makes a list written by one flow's coroutine visible to readers on other
         * threads; there is no lock, so two loads may run at once and the last write stands.
         */
        @Volatile
        var library: List<LibraryEntry>? = null
            /**
             * Outside this object the library changes only through setLibrary and clear.
             */
            private set

        @Volatile
        internal var albums: List<AlbumsModel>? = null

        @Volatile
        internal var artists: List<ArtistsModel>? = null

        /** The bare id of a Spotify id, URI (spotify:playlist:ID) or link (.../playlist/ID?si=...). */
        fun cleanId(id: String): String =
            id.trim().substringBefore('?').trimEnd('/').substringAfterLast('/').substringAfterLast(':')

        fun setLibrary(value: List<LibraryEntry>?) {
            library = value
        }

        /**
         * After this, the next getHomeFeed, getAlbums or getArtists call loads from the network
         * again.
         */
        fun clear() {
            library = null
            albums = null
            artists = null
        }
    }

    /** Local playlists, then saved Spotify playlists and albums; offline collections without a token. */
    fun getHomeFeed(): Flow<Response<List<LibraryEntry>>> = flow {
        // Loading comes first even on a cache hit, so collectors always see Loading then Success.
        emit(Response.Loading())
        // A cached library is served without checking the token, and return@flow ends the flow
        // after that one Success.
        HomeCache.library?.let { emit(Response.Success(it)); return@flow }
        val signedIn = SpotifyTokenProvider.ensureToken(context)
        val local = LocalPlaylistPref.getLocalPlaylists(context).map {
            LibraryEntry(it.id, it.name, context.getString(R.string.library_local_playlist), it.coverUri, true, isLocal = true)
        }
        // Without a token the result is local playlists plus offline collections; this list is not
        // cached, so the next call tries Spotify again.
        if (!signedIn) {
            val offline = OfflineCollectionsPref.getOfflineCollections(context).map {
                LibraryEntry(it.id, it.name, context.getString(R.string.library_available_offline), it.coverUri, it.isPlaylist, artists = it.artists)
            }
            emit(Response.Success(local + offline))
            return@flow
        }
        // A failure in either paging turns the whole feed into an Error, local playlists included,
        // and nothing is cached.
        runCatching {
            val playlists = allPages(::fetchPlaylistsPage).getOrThrow().map { toLibraryEntry(it) }
            val albums = allPages(::fetchAlbumsPage).getOrThrow().map { album ->
                val artists = album.artists.joinToString(", ") { it.name }
                LibraryEntry(album.id, album.name, context.getString(R.string.library_album), album.images.firstOrNull()?.url.orEmpty(), false, artists = artists)
            }
            // Local playlists come first, then saved playlists, then saved albums.
            local + playlists + albums
        }.fold(
            onSuccess = { entries -> HomeCache.setLibrary(entries); emit(Response.Success(entries)) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    /** Every saved album. */
    fun getAlbums(): Flow<Response<List<AlbumsModel>>> = flow {
        emit(Response.Loading())
        HomeCache.albums?.let { emit(Response.Success(it)); return@flow }
        if (!SpotifyTokenProvider.ensureToken(context)) {
            emit(Response.Error(context.getString(R.string.error_spotify_not_authenticated)))
            return@flow
        }
        // The mapped list is stored in HomeCache.albums before Success is emitted; a failure
        // leaves the cache empty.
        allPages(::fetchAlbumsPage).fold(
            onSuccess = { albums -> emit(Response.Success(albums.map { it.toAlbumModel() }.also { HomeCache.albums = it })) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    /** Every followed artist. */
    fun getArtists(): Flow<Response<List<ArtistsModel>>> = flow {
        emit(Response.Loading())
        HomeCache.artists?.let { emit(Response.Success(it)); return@flow }
        if (!SpotifyTokenProvider.ensureToken(context)) {
            emit(Response.Error(context.getString(R.string.error_spotify_not_authenticated)))
            return@flow
        }
        // followedArtists serves as the page fetcher, so artists are paged the same way as albums.
        allPages(::followedArtists).fold(
            onSuccess = { artists -> emit(Response.Success(artists.map { it.toArtistModel() }.also { HomeCache.artists = it })) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    /**
     * AlbumSongsFlow is collected straight into this flow's collector, so its emissions pass
     * through unchanged.
     */
    fun getAlbumSongs(albumName: String, artist: String): Flow<Response<List<SongsModel>>> =
        flow { AlbumSongsFlow(albumName, artist, this@Api).collect(this) }

    fun getArtistSongs(artistName: String): Flow<Response<List<SongsModel>>> = flow { emitArtistSongs(artistName, this@Api) }

    /** Every album and single of the artist, in Spotify's order. */
    fun getArtistReleases(artistId: String): Flow<Response<List<AlbumsModel>>> = flow {
        // Releases are not cached; each call fetches every page again.
        emit(Response.Loading())
        if (!SpotifyTokenProvider.ensureToken(context)) {
            emit(Response.Error(context.getString(R.string.error_spotify_not_authenticated)))
            return@flow
        }
        // Albums and singles are requested 50 per page, at the offsets allPages supplies.
        allPages { offset -> Spotify.artistAlbums(artistId, "album,single", 50, offset) }.fold(
            onSuccess = { albums -> emit(Response.Success(albums.map { it.toAlbumModel() })) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    fun getCategoryPlaylists(genre: String): Flow<Response<List<LibraryEntry>>> = flow { emitCategoryPlaylists(genre, this@Api) }

    fun getPlaylist(playlistId: String): Flow<Response<AlbumsModel>> = flow { collectPlaylist(playlistId, this@Api) }

    fun getPlaylistSongs(playlistId: String): Flow<Response<List<SongsModel>>> = flow { emitPlaylistSongs(this@Api, playlistId) }

    fun searchSongs(query: String): Flow<Response<List<SongsModel>>> = flow { collectSearchTracks(this@Api, query) }

    @Suppress("UNCHECKED_CAST")
    fun searchEverything(query: String): Flow<Response<SearchResults>> =
        flow(SearchEverythingCollector(query, this, null) as suspend FlowCollector<Response<SearchResults>>.() -> Unit)

    /** The show's header, or null without a token or when it can't be fetched. */
    @Suppress("UNCHECKED_CAST")
    suspend fun getShow(showId: String): PodcastModel? = suspendCoroutine { continuation ->
        GetShowContinuation(this, continuation as Continuation<Any?>).apply { this.showId = showId }.resumeWith(Result.success(null))
    }

    /**
     * Episodes come from the show response alone; a show without an episodes page gives an empty
     * Success.
     */
    fun getShowEpisodes(showId: String): Flow<Response<List<SongsModel>>> = flow {
        emit(Response.Loading())
        if (!SpotifyTokenProvider.ensureToken(context)) {
            emit(Response.Error(context.getString(R.string.error_spotify_not_authenticated)))
            return@flow
        }
        Spotify.show(showId).fold(
            onSuccess = { show -> emit(Response.Success(show.episodes?.items.orEmpty().map { it.toEpisodeModel(show) })) },
            onFailure = { emit(Response.Error(it.message ?: context.getString(R.string.error_generic))) },
        )
    }

    /**
     * The id key "track:<id>" gives the same id for the same track in every run. singer joins
     * artist names with ", ", the search text with spaces, and artistIds with bare commas.
     */
    fun toSongModel(track: SpotifyTrack): SongsModel = SongsModel(
        id = stableId("track:${track.id}"),
        title = track.name,
        album = track.album?.name.orEmpty(),
        singer = track.artists.joinToString(", ") { it.name },
        coverUri = track.album?.images?.firstOrNull()?.url.orEmpty(),
        url = songQuery(track.id, track.name + " " + track.artists.joinToString(" ") { it.name }),
        spotifyTrackId = track.id,
        explicit = track.explicit,
        durationMs = track.durationMs,
        artistIds = track.artists.joinToString(",") { it.id },
    )

    /** The extension form; on the JVM it would clash with the member form. */
    @JvmName("trackToSongModel")
    fun SpotifyTrack.toSongModel(): SongsModel = toSongModel(this)

    /** time holds the release year. */
    fun SpotifyAlbum.toAlbumModel(): AlbumsModel = AlbumsModel(
        id = stableId("album:$id"),
        artists = artists.joinToString(", ") { it.name },
        coverUri = images.firstOrNull()?.url.orEmpty(),
        name = name,
        time = releaseDate.orEmpty().take(4),
        type = albumType.orEmpty(),
    )

    /**
     * The first image is the cover; an artist without images gets an empty string.
     */
    fun SpotifyArtist.toArtistModel(): ArtistsModel = ArtistsModel(id, name, images.firstOrNull()?.url.orEmpty())

    internal fun SpotifyShow.toPodcastModel(): PodcastModel = PodcastModel(id, name, publisher, images.firstOrNull()?.url.orEmpty())

    /** An episode as a song: the show stands in for album and singer. */
    internal fun SpotifyEpisode.toEpisodeModel(show: SpotifyShow? = this.show): SongsModel = SongsModel(
        id = stableId("episode:$id"),
        title = name,
        album = show?.name.orEmpty(),
        singer = show?.publisher.orEmpty(),
        coverUri = (images.firstOrNull() ?: show?.images?.firstOrNull())?.url.orEmpty(),
        url = songQuery(id, name + " " + show?.name.orEmpty()),
        spotifyTrackId = id,
        explicit = explicit,
        durationMs = durationMs,
    )

    /** Among albums named albumName, one by artist; else the first so named; else the top hit. */
    fun pickAlbum(items: List<SpotifyAlbum>, albumName: String, artist: String): SpotifyAlbum? {
        // Album names match ignoring case.
        val named = items.filter { it.name.equals(albumName, ignoreCase = true) }
        // An album artist matches when the artist string contains its name, ignoring case, and
        // blank names are skipped. For example, for albumName "Blue" and artist "A, B", an album
        // named "blue" by B is picked ahead of an earlier "Blue" by C.
        return named.firstOrNull { album -> album.artists.any { it.name.isNotBlank() && artist.contains(it.name, ignoreCase = true) } }
            ?: named.firstOrNull()
            ?: items.firstOrNull()
    }

    /** A non-negative id that stays the same for the same key across runs. */
    fun stableId(key: String): Int = key.hashCode() and Int.MAX_VALUE

    /**
     * A song's url: the player's query and download key. The track id under the prefix the stream
     * cache keys tracks by, then after '|' the words a stream is searched by.
     */
    fun songQuery(spotifyId: String, searchText: String): String =
        VMPPBridge.decryptString(27015) + spotifyId + "|" + searchText.trim()

    /**
     * Null input gives an empty string; tags are dropped and entities decoded, then whitespace is
     * trimmed.
     */
    fun stripHtml(html: String?): String = Html.fromHtml(html.orEmpty(), Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /** Reads page after page from offset 0 until total is reached or a page comes back empty. */
    private suspend fun <T> allPages(fetchPage: suspend (offset: Int) -> Result<SpotifyPaging<T>>): Result<List<T>> = runCatching {
        // The count fetched so far is the next offset. With a total of 120 and pages of 50, the
        // offsets are 0, 50 and 100, and the loop stops once the count reaches 120.
        val all = mutableListOf<T>()
        do {
            val page = fetchPage(all.size).getOrThrow()
            // page stays visible in the while condition because Kotlin lets a do-while condition
            // see locals declared in its body.
            all += page.items
        } while (page.items.isNotEmpty() && all.size < page.total)
        all
    }
}
