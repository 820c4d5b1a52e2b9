/*
 * Immutable snapshot of an album or playlist kept for offline use, with its songs.
 */
package by.calritra.spotishkafly.data.preferences

import by.calritra.spotishkafly.data.entity.SongsModel

data class OfflineCollection(
    val id: String,
    val name: String,
    val coverUri: String,
    val artists: String,
    val isPlaylist: Boolean,
    val songs: List<SongsModel>
)
