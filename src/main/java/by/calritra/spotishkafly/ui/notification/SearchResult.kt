/*
 * Runs a song search for one browser, then caches and registers the results under the query before
 * telling that browser how many were found. The returned result itself never carries items.
 */
package by.calritra.spotishkafly.ui.notification

import android.util.Log
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import noxid.fox.sckit.VMPPBridge

internal suspend fun PlaybackService.searchResult(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<Void> {
    // A blank query skips both the search and the notification.
    if (query.isBlank()) return LibraryResult.ofVoid()
    try {
        val songs = repository.searchSongs(query).firstSuccess() ?: emptyList()
        // The cache is keyed by the exact query, so repeating a query overwrites its earlier
        // results.
        searchCache[query] = songs
        registerTracks("search/$query", songs)
        session.notifySearchResultChanged(browser, query, songs.size, params)
    } catch (e: Exception) {
        // Failures are only logged, so the browser gets no notification but still receives ofVoid.
        Log.e(VMPPBridge.decryptString(27749), VMPPBridge.decryptString(27736) + query, e)
    }
    return LibraryResult.ofVoid()
}
