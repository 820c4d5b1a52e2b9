/*
 * Resolves a media-browser parent id to the child items shown under it. The first branch whose
 * test matches decides the result. The root id gives four fixed folders, and their ids are the
 * same decrypted constants the next branches compare against, so a browser can open each one.
 * Track branches pass their list through registerTracks under the parent id. Folder nodes get
 * "playlist/…" and "album/…" ids that the prefix branches later parse back. Any unknown id gives
 * an empty list.
 */
package by.calritra.spotishkafly.ui.notification

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import noxid.fox.sckit.VMPPBridge

internal suspend fun PlaybackService.childrenOf(parentId: String): List<MediaItem> {
    return when {
        parentId == VMPPBridge.decryptString(27720) -> listOf(
            folder(VMPPBridge.decryptString(27674), "Liked Songs", mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS),
            folder(VMPPBridge.decryptString(27221), VMPPBridge.decryptString(27169), mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS),
            folder(VMPPBridge.decryptString(27763), VMPPBridge.decryptString(27764), mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS),
            folder(VMPPBridge.decryptString(245), VMPPBridge.decryptString(27794), mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS),
        )

        // When firstSuccess yields null, an empty list is registered instead.
        parentId == VMPPBridge.decryptString(27674) ->
            registerTracks(VMPPBridge.decryptString(27674), repository.provideLikedSongs().firstSuccess() ?: emptyList())

        parentId == VMPPBridge.decryptString(27221) ->
            registerTracks(VMPPBridge.decryptString(27221), applicationContext.getDownloadedSongs())

        // Two specific playlist ids are left out. Each remaining playlist becomes a folder whose
        // "playlist/<spotifyId>" id is handled by the prefix branch below.
        parentId == VMPPBridge.decryptString(27763) -> libraryEntries()
            .filter { it.isPlaylist && it.spotifyId != VMPPBridge.decryptString(27072) && it.spotifyId != VMPPBridge.decryptString(27067) }
            .map { folder("playlist/${it.spotifyId}", it.name, it.coverUri, MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS) }

        // Album ids carry the encoded album name and artists
        parentId == VMPPBridge.decryptString(245) -> libraryEntries()
            .filter { !it.isPlaylist }
            .map { album -> folder("album/${Uri.encode(album.name)}/${Uri.encode(album.artists)}", album.name, album.coverUri, MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS) }

        // For example, "playlist/abc" loads the songs of playlist "abc".
        parentId.startsWith("playlist/") ->
            registerTracks(parentId, repository.providePlaylistSongs(parentId.removePrefix("playlist/")).firstSuccess() ?: emptyList())

        parentId.startsWith("album/") -> {
            // Uri.encode turns '/' into "%2F", so splitting on '/' yields exactly the encoded name
            // and artists. For example, name "AC/DC Live" with artists "AC/DC" arrives as
            // "AC%2FDC%20Live/AC%2FDC".
            val parts = parentId.removePrefix("album/").split('/')
            // A missing segment decodes to an empty string rather than throwing.
            val name = Uri.decode(parts.getOrElse(0) { "" })
            val artists = Uri.decode(parts.getOrElse(1) { "" })
            registerTracks(parentId, repository.provideAlbumSongs(name, artists).firstSuccess() ?: emptyList())
        }

        else -> emptyList()
    }
}
