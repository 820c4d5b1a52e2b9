/*
 * Loads an artist's overview from Spotify as a cold Flow that always emits Loading first and then
 * one Success or Error. The artist id comes from the caller, from the name when it matches an id
 * pattern, or from a name search. A separate best-effort playlist search finds a "Featuring" or
 * "This Is" playlist, and its failure never fails the flow. The overview call then fills the
 * model, using image URLs from the search as fallbacks, and toLibraryEntry turns the found
 * playlist into a LibraryEntry.
 */
package by.calritra.spotishkafly.data.api

import android.util.Log
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.ArtistOverviewModel
import by.calritra.spotishkafly.data.entity.ArtistTrackUi
import by.calritra.spotishkafly.data.entity.LibraryEntry
import com.obdenix.spotify.Spotify
import com.obdenix.spotify.models.SpotifyArtist
import com.obdenix.spotify.models.SpotifyPlaylist
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import noxid.fox.sckit.VMPPBridge

fun Api.getArtistOverview(
    artistName: String,
    knownArtistId: String,
): Flow<Response<ArtistOverviewModel>> = flow {
    emit(Response.Loading())
    // With neither a name nor an id there is nothing to look up, so an empty model succeeds
    // without checking the token or touching the network.
    if (artistName.isBlank() && knownArtistId.isBlank()) {
        emit(Response.Success(ArtistOverviewModel(name = artistName)))
        return@flow
    }
    // The token is checked before any Spotify call, so an unauthenticated user gets this error
    // instead of failed searches.
    if (!SpotifyTokenProvider.ensureToken(context)) {
        emit(Response.Error(context.getString(R.string.error_spotify_not_authenticated)))
        return@flow
    }

    // knownArtistId wins over the name. A name that matches the id pattern is used as the id
    // itself, and only an empty result here triggers the name search below.
    val artistId = when {
        knownArtistId.isNotBlank() -> knownArtistId
        artistName.matches(Regex(getArtistIdPattern())) -> artistName
        else -> ""
    }

    var searchedArtist: SpotifyArtist? = null
    if (artistId.isBlank()) {
        // A failed search gives null from getOrNull, which becomes an empty list, so a search
        // error ends as "Artist not found" rather than an exception.
        val artistMatches = Spotify.search(artistName, listOf(getArtistSearchType()), 5)
            .getOrNull()
            ?.artists
            ?.items
            .orEmpty()
        // A case-insensitive exact name match is preferred over rank. For "adele" with results
        // ["Adele Live", "Adele"], "Adele" is chosen; with no exact match the top result is used.
        searchedArtist = artistMatches.firstOrNull { it.name.equals(artistName, ignoreCase = true) }
            ?: artistMatches.firstOrNull()
    }
    val resolvedArtistId = artistId.ifBlank { searchedArtist?.id.orEmpty() }
    if (resolvedArtistId.isBlank()) {
        emit(Response.Error("Artist not found"))
        return@flow
    }

    // searchedArtist is set only when a search ran, so an artist opened by id starts with an empty
    // image URL and relies on the overview's own images.
    val artistImageUrl = searchedArtist?.images?.firstOrNull()?.url.orEmpty()
    val artistDisplayName = artistName.ifBlank { searchedArtist?.name.orEmpty() }

    // Any exception while finding the playlist leaves featuredPlaylist null instead of failing the
    // whole overview, and without a name there is nothing to search for.
    val featuringPlaylistEntry = if (artistDisplayName.isBlank()) null else try {
        // The first query checks exact titles, then substring titles, with no plain first-result
        // fallback. Only the retried "This Is" query ends by accepting its top result.
        val featuringMatches = Spotify.search(
            "Featuring $artistDisplayName",
            listOf(getPlaylistSearchType()),
            10,
        ).getOrNull()?.playlists?.items.orEmpty()

        val bestFeaturing = featuringMatches.firstOrNull {
            it.name.equals("Featuring $artistDisplayName", ignoreCase = true) ||
                    it.name.equals("This Is $artistDisplayName", ignoreCase = true)
        } ?: featuringMatches.firstOrNull {
            it.name.contains("Featuring $artistDisplayName", ignoreCase = true) ||
                    it.name.contains("This Is $artistDisplayName", ignoreCase = true)
        } ?: run {
            // No match in the first search: retry with a "This Is" query
            val thisIsMatches = Spotify.search(
                "This Is $artistDisplayName",
                listOf(getPlaylistSearchType()),
                10,
            ).getOrNull()?.playlists?.items.orEmpty()

            thisIsMatches.firstOrNull {
                it.name.equals("Featuring $artistDisplayName", ignoreCase = true) ||
                        it.name.equals("This Is $artistDisplayName", ignoreCase = true)
            } ?: thisIsMatches.firstOrNull {
                it.name.contains("Featuring $artistDisplayName", ignoreCase = true) ||
                        it.name.contains("This Is $artistDisplayName", ignoreCase = true)
            } ?: thisIsMatches.firstOrNull()
        }
        bestFeaturing?.let { toLibraryEntry(it) }
    } catch (e: Exception) {
        null
    }

    Spotify.artistOverview(resolvedArtistId)
        .onSuccess { artist ->
            val avatarImageUrl = artist.avatarImages.firstOrNull()?.url?.ifBlank { null } ?: artistImageUrl
            val headerImageUrl = artist.headerImages.firstOrNull()?.url?.ifBlank { null } ?: avatarImageUrl
            emit(
                Response.Success(
                    ArtistOverviewModel(
                        spotifyId = artist.id,
                        name = artist.name.ifBlank { artistName },
                        verified = artist.verified,
                        monthlyListeners = artist.monthlyListeners,
                        biography = artist.biography,
                        headerImageUrl = headerImageUrl,
                        avatarImageUrl = avatarImageUrl,
                        topTracks = artist.topTracks.map {
                            // Tracks without a cover borrow the artist avatar URL, which may
                            // itself be empty.
                            val songModel = it.track.toSongModel()
                            ArtistTrackUi(
                                track = if (songModel.coverUri.isBlank()) songModel.copy(coverUri = avatarImageUrl) else songModel,
                                playCount = it.playcount,
                            )
                        },
                        popularReleases = artist.popularReleases.map { it.toAlbumModel() },
                        appearsOn = artist.appearsOn.map { it.toAlbumModel() },
                        relatedArtists = artist.relatedArtists.map { it.toArtistModel() },
                        featuredPlaylist = featuringPlaylistEntry,
                    ),
                ),
            )
        }
        .onFailure {
            Log.e(getErrorLogTag(), getErrorLogMessage(), it)
            // A failure without a message shows the generic error string.
            emit(Response.Error(it.message ?: context.getString(R.string.error_generic)))
        }
}

/**
 * The subtitle always starts with the playlist label, and owner text is appended only when the
 * owner has a display name.
 */
internal fun Api.toLibraryEntry(playlist: SpotifyPlaylist): LibraryEntry {
    val subtitleParts = mutableListOf<String>()
    subtitleParts += context.getString(R.string.library_playlist)
    playlist.owner?.displayName?.let { subtitleParts += context.getString(R.string.library_bullet_owner, it) }
    // Parts are joined with an empty separator, so any spacing between the label and the owner
    // comes from the string resources themselves.
    return LibraryEntry(
        spotifyId = playlist.id,
        name = playlist.name,
        subtitle = subtitleParts.joinToString(""),
        coverUri = playlist.images.firstOrNull()?.url.orEmpty(),
        isPlaylist = true,
    )
}

/**
 * Each helper returns the string VMPPBridge.decryptString gives for its number. The code above
 * uses them as the search types, the artist id pattern, and the error log tag and message.
 */
private inline fun getArtistSearchType(): String = VMPPBridge.decryptString(27057)
private inline fun getErrorLogMessage(): String = VMPPBridge.decryptString(27201)
private inline fun getArtistIdPattern(): String = VMPPBridge.decryptString(27069)
private inline fun getPlaylistSearchType(): String = VMPPBridge.decryptString(2952)
private inline fun getErrorLogTag(): String = VMPPBridge.decryptString(27048)
