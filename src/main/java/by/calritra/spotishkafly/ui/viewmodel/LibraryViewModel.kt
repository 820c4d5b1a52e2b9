/*
 * Holds the library screen's data and view settings. load collects the library feed and followed
 * artists into StateFlows. Filter, sort option, sort direction and grid view are Compose state
 * read by visibleEntries and visibleArtists, which take the loaded lists and return what the
 * screen shows, with the built-in entries ahead of the sorted rest. Grid view is written to
 * preferences on toggle. Creating a playlist saves it, clears the cached library and reads the
 * feed again.
 */
package by.calritra.spotishkafly.ui.viewmodel

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.ProfileCache
import by.calritra.spotishkafly.data.api.Response
import by.calritra.spotishkafly.data.entity.ArtistsModel
import by.calritra.spotishkafly.data.entity.LibraryEntry
import by.calritra.spotishkafly.data.preferences.LibrarySortOption
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.getLikedSongIds
import by.calritra.spotishkafly.data.preferences.isLibraryGridView
import by.calritra.spotishkafly.data.preferences.setLibraryGridView
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import noxid.fox.sckit.VMPPBridge

/** The library's filter chips. */
enum class LibraryFilter(@StringRes val labelRes: Int) {
    PLAYLISTS(R.string.library_filter_playlists),
    ALBUMS(R.string.library_filter_albums),
    ARTISTS(R.string.library_filter_artists),
    DOWNLOADED(R.string.library_filter_downloaded),
}

/**
 * The library: saved playlists and albums with the local playlists (Api's library feed), the
 * followed artists, and the built-in Liked Songs and Downloaded entries, filtered and sorted.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {

    private val api = Api(context)

    private val _entries = MutableStateFlow<Response<List<LibraryEntry>>>(Response.Loading())
    val entries: StateFlow<Response<List<LibraryEntry>>> = _entries

    private val _artists = MutableStateFlow<Response<List<ArtistsModel>>>(Response.Loading())
    val artists: StateFlow<Response<List<ArtistsModel>>> = _artists

    /**
     * Null means no filter: every entry and every followed artist is shown.
     */
    var filter by mutableStateOf<LibraryFilter?>(null)
    var sortOption by mutableStateOf(LibrarySortOption.RECENTS)
    var sortDescending by mutableStateOf(true)
    /**
     * Read from preferences once at creation; only toggleGridView changes it, writing the new
     * value back.
     */
    var gridView by mutableStateOf(isLibraryGridView(context))
        private set

    init {
        ProfileCache.ensure(context)
        load()
    }

    fun load() {
        // Each call starts new collections without cancelling earlier ones, and each writes the
        // latest emission.
        viewModelScope.launch { api.getHomeFeed().collect { _entries.value = it } }
        viewModelScope.launch { api.getArtists().collect { _artists.value = it } }
    }

    fun toggleGridView() {
        gridView = !gridView
        setLibraryGridView(context, gridView)
    }

    /** A new, empty local playlist; the library is read again to show it. */
    fun createPlaylist(name: String) {
        if (name.isBlank()) return
        // The current time supplies both the id suffix and the creation time.
        val now = System.currentTimeMillis()
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_$now", name.trim(), "", emptyList(), now))
        // Clearing the cache makes the following feed read include the new playlist instead of a
        // cached library.
        Api.HomeCache.setLibrary(null)
        viewModelScope.launch { api.getHomeFeed().collect { _entries.value = it } }
    }

    /** Liked Songs and Downloaded, with their song counts. */
    fun builtInEntries(): List<LibraryEntry> {
        val songs = context.getString(R.string.library_songs)
        // The counts are read from preferences on every call, so they follow current likes and
        // downloads without a reload.
        return listOf(
            LibraryEntry(VMPPBridge.decryptString(27072), context.getString(R.string.library_liked_songs), "${getLikedSongIds(context).size} $songs", "", true),
            LibraryEntry(VMPPBridge.decryptString(27067), context.getString(R.string.library_downloaded), "${context.getDownloadedSongs().size} $songs", "", true),
        )
    }

    /**
     * The entries the filter lets through, sorted; the built-in entries stay first. Recents keeps
     * the library's own order (newest first), title sorts by name, creator by artists or owner.
     */
    fun visibleEntries(all: List<LibraryEntry>): List<LibraryEntry> {
        val builtIns = builtInEntries()
        val offlineIds = OfflineCollectionsPref.getOfflineCollections(context).map { it.id }.toSet()
        val shown = when (filter) {
            null -> builtIns + all
            LibraryFilter.PLAYLISTS -> builtIns + all.filter { it.isPlaylist }
            LibraryFilter.ALBUMS -> all.filter { !it.isPlaylist }
            LibraryFilter.ARTISTS -> emptyList()
            // Keeps only the second built-in entry (Downloaded) and the entries whose Spotify id
            // is among the offline collections.
            LibraryFilter.DOWNLOADED -> builtIns.takeLast(1) + all.filter { it.spotifyId in offlineIds }
        }
        // Built-in entries are split off by equality, so sorting never moves them; they keep their
        // listed order ahead of the rest.
        val (pinned, rest) = shown.partition { it in builtIns }
        val ascending = when (sortOption) {
            // Recents is reversed here and reversed again when descending, so the default
            // descending view keeps the library's own order. For example, library [A, B, C] gives
            // ascending [C, B, A] and descending [A, B, C].
            LibrarySortOption.RECENTS -> rest.reversed()
            LibrarySortOption.TITLE -> rest.sortedBy { it.name.lowercase() }
            // Creator compares artists, or subtitle when artists is blank, ignoring case.
            LibrarySortOption.CREATOR -> rest.sortedBy { it.artists.ifBlank { it.subtitle }.lowercase() }
        }
        return pinned + if (sortDescending) ascending.reversed() else ascending
    }

    /** Followed artists show without a filter and under the artists filter. */
    fun visibleArtists(all: List<ArtistsModel>): List<ArtistsModel> {
        if (filter != null && filter != LibraryFilter.ARTISTS) return emptyList()
        // For artists, any sort other than title uses the same order as recents.
        val ascending = if (sortOption == LibrarySortOption.TITLE) all.sortedBy { it.name.lowercase() } else all.reversed()
        return if (sortDescending) ascending.reversed() else ascending
    }
}
