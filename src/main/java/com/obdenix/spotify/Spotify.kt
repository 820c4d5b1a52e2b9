/*
 * Calls the Spotify Web API over HttpURLConnection on Dispatchers.IO and decodes the JSON answers
 * into the model classes. Read calls build a path with query parameters and pass it to get, which
 * wraps the request and the decoding in a Result. Write calls use request directly, with a method
 * and optionally a JSON body. Some answers are reshaped before they are returned: saved albums and
 * shows are unwrapped, album tracks get their album, and artistOverview joins five requests into
 * one object. accessToken and the logger are shared by every request.
 */
package com.obdenix.spotify

import com.obdenix.spotify.models.SpotifyAlbum
import com.obdenix.spotify.models.SpotifyArtist
import com.obdenix.spotify.models.SpotifyArtistTopTracks
import com.obdenix.spotify.models.SpotifyAudiobook
import com.obdenix.spotify.models.SpotifyErrorResponse
import com.obdenix.spotify.models.SpotifyPaging
import com.obdenix.spotify.models.SpotifyPlaylist
import com.obdenix.spotify.models.SpotifyPlaylistTrack
import com.obdenix.spotify.models.SpotifySavedAlbum
import com.obdenix.spotify.models.SpotifySavedTrack
import com.obdenix.spotify.models.SpotifySearchResult
import com.obdenix.spotify.models.SpotifyShow
import com.obdenix.spotify.models.SpotifyUser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Spotify Web API client. The base URL is the system property spotify.api.url; every call sends
 * [accessToken] and fails with the message of the API's error body.
 */
object Spotify {

    private const val TAG = "Spotify"

    /**
     * ignoreUnknownKeys lets answers carry fields the models lack without the decoding failing.
     * Fields that are missing take the models' defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Does nothing until setLogger replaces it. request calls it once per response.
     */
    private var logger: (tag: String, message: String) -> Unit = { _, _ -> }

    /** Bearer token for every call, set by the app once it has signed in. */
    @Volatile
    var accessToken: String? = null

    /**
     * Read on every request, so changing the property takes effect from the next call.
     */
    private val baseUrl: String
        get() = System.getProperty("spotify.api.url", "https://api.spotify.com/v1")

    fun setLogger(logger: (tag: String, message: String) -> Unit) {
        this.logger = logger
    }

    suspend fun search(query: String, types: List<String>, limit: Int): Result<SpotifySearchResult> =
        get("search?q=${encode(query)}&type=${encode(types.joinToString(","))}&limit=$limit")

    /** The album's own tracks carry no album, so each gets this album (without its track list). */
    suspend fun album(id: String): Result<SpotifyAlbum> =
        get<SpotifyAlbum>("albums/${encode(id)}").map { album ->
            val bare = album.copy(tracks = null)
            // Tracks that already have an album keep it. For example, an album "A" whose tracks
            // have no album returns those tracks each holding a copy of "A" with tracks set to
            // null, so there is no nesting.
            album.copy(tracks = album.tracks?.let { page -> page.copy(items = page.items.map { it.copy(album = it.album ?: bare) }) })
        }

    suspend fun artistTopTracks(id: String): Result<SpotifyArtistTopTracks> = get("artists/${encode(id)}/top-tracks")

    /** One page of the artist's releases of the given groups (e.g. "album,single"). */
    suspend fun artistAlbums(id: String, includeGroups: String, limit: Int, offset: Int = 0): Result<SpotifyPaging<SpotifyAlbum>> =
        get("artists/${encode(id)}/albums?include_groups=${encode(includeGroups)}&limit=$limit&offset=$offset")

    /**
     * Built from the artist, its top tracks, its releases and related artists. Listeners,
     * biography and header images are not in the Web API, so they keep their defaults.
     */
    suspend fun artistOverview(id: String): Result<SpotifyArtistOverview> = runCatching {
        // The calls run one after another. Any getOrThrow that throws ends the runCatching, so one
        // failed request makes the whole Result a failure.
        val path = "artists/${encode(id)}"
        // The artist's own answer supplies the id, name and avatar images; the other four requests
        // fill the lists.
        val artist = get<SpotifyArtist>(path).getOrThrow()
        SpotifyArtistOverview(
            id = artist.id,
            name = artist.name,
            avatarImages = artist.images,
            topTracks = artistTopTracks(id).getOrThrow().tracks.map { ArtistOverviewTrack(it) },
            popularReleases = get<SpotifyPaging<SpotifyAlbum>>("$path/albums?include_groups=album,single&limit=10").getOrThrow().items,
            appearsOn = get<SpotifyPaging<SpotifyAlbum>>("$path/albums?include_groups=appears_on&limit=10").getOrThrow().items,
            relatedArtists = get<RelatedArtistsResponse>("$path/related-artists").getOrThrow().artists,
        )
    }

    /**
     * The followed-artists answer nests its page under artists; this returns that page alone.
     */
    suspend fun myArtists(limit: Int, offset: Int): Result<SpotifyPaging<SpotifyArtist>> =
        get<FollowedArtistsResponse>("me/following?type=artist&limit=$limit&offset=$offset").map { it.artists }

    /**
     * Each saved item wraps an album. The page keeps the total and returns only the albums.
     */
    suspend fun myAlbums(limit: Int, offset: Int): Result<SpotifyPaging<SpotifyAlbum>> =
        get<SpotifyPaging<SpotifySavedAlbum>>("me/albums?limit=$limit&offset=$offset")
            .map { page -> SpotifyPaging(page.items.map { it.album }, page.total) }

    suspend fun myPlaylists(limit: Int, offset: Int): Result<SpotifyPaging<SpotifyPlaylist>> =
        get("me/playlists?limit=$limit&offset=$offset")

    suspend fun myTracks(limit: Int, offset: Int): Result<SpotifyPaging<SpotifySavedTrack>> =
        get("me/tracks?limit=$limit&offset=$offset")

    suspend fun myShows(limit: Int, offset: Int): Result<SpotifyPaging<SpotifyShow>> =
        get<SpotifyPaging<SavedShow>>("me/shows?limit=$limit&offset=$offset")
            .map { page -> SpotifyPaging(page.items.map { it.show }, page.total) }

    suspend fun myAudiobooks(limit: Int, offset: Int): Result<SpotifyPaging<SpotifyAudiobook>> =
        get("me/audiobooks?limit=$limit&offset=$offset")

    suspend fun playlist(id: String): Result<SpotifyPlaylist> = get("playlists/${encode(id)}")

    suspend fun playlistTracks(id: String, limit: Int, offset: Int = 0): Result<SpotifyPaging<SpotifyPlaylistTrack>> =
        get("playlists/${encode(id)}/tracks?limit=$limit&offset=$offset")

    /** Newest albums first; a missing albums section gives an empty page. */
    suspend fun newReleases(limit: Int, offset: Int = 0): Result<SpotifyPaging<SpotifyAlbum>> =
        get<NewReleasesResponse>("browse/new-releases?limit=$limit&offset=$offset").map { it.albums ?: SpotifyPaging() }

    suspend fun show(id: String): Result<SpotifyShow> = get("shows/${encode(id)}")

    /** Saves the tracks to the user's library (PUT me/tracks), or removes them (DELETE). */
    suspend fun setTracksSaved(ids: List<String>, saved: Boolean): Result<Unit> = runCatching {
        // The ids are joined with commas and then encoded, so ["a","b"] is sent as ids=a%2Cb. The
        // response body is read and discarded.
        request("me/tracks?ids=${encode(ids.joinToString(","))}", if (saved) "PUT" else "DELETE")
        Unit
    }

    /** Appends the tracks to the playlist. */
    suspend fun addToPlaylist(playlistId: String, trackIds: List<String>): Result<Unit> = runCatching {
        // For ["x","y"] the body is {"uris":["spotify:track:x","spotify:track:y"]}. Ids go into
        // the JSON as they are, without escaping.
        val uris = trackIds.joinToString(",") { "\"spotify:track:$it\"" }
        request("playlists/${encode(playlistId)}/tracks", "POST", """{"uris":[$uris]}""")
        Unit
    }

    /** Removes every occurrence of the tracks from the playlist. */
    suspend fun removeFromPlaylist(playlistId: String, trackIds: List<String>): Result<Unit> = runCatching {
        // For ["x"] the body is {"tracks":[{"uri":"spotify:track:x"}]}, sent with DELETE.
        val tracks = trackIds.joinToString(",") { """{"uri":"spotify:track:$it"}""" }
        request("playlists/${encode(playlistId)}/tracks", "DELETE", """{"tracks":[$tracks]}""")
        Unit
    }

    suspend fun me(): Result<SpotifyUser> = get("me")

    /**
     * Both a failed request and a body that doesn't decode into T end up as a failed Result, never
     * as a thrown exception.
     */
    private suspend inline fun <reified T> get(path: String): Result<T> =
        runCatching { json.decodeFromString<T>(request(path)) }

    /** Returns the response body; a non-2xx answer throws with the error body's message. */
    private suspend fun request(path: String, method: String = "GET", body: String? = null): String = withContext(Dispatchers.IO) {
        // path already carries any query string, so it is appended after a slash as it stands.
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // With no token, the request goes out with no Authorization header.
            accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Setting doOutput before writing makes the connection send the body. toByteArray
                // uses UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            logger(TAG, "$method $path -> $code")
            if (code !in 200..299) {
                // A missing error stream becomes an empty string, which then fails to decode
                // below.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val error = runCatching { json.decodeFromString<SpotifyErrorResponse>(errorBody).error }.getOrNull()
                // For example, a 401 whose body decodes as a SpotifyErrorResponse throws with the
                // API's own message, while one with an empty or unreadable body throws "HTTP 401".
                throw IOException(error?.message ?: "HTTP $code")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both the success path and the throwing path.
            connection.disconnect()
        }
    }

    /**
     * Form encoding: a space becomes "+" and a comma becomes "%2C".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * The default gives an empty page when the answer has no artists section.
     */
    @Serializable
    private class FollowedArtistsResponse(val artists: SpotifyPaging<SpotifyArtist> = SpotifyPaging())

    /**
     * One saved show as the API wraps it; myShows maps each one to its show.
     */
    @Serializable
    private class SavedShow(val show: SpotifyShow)
}
