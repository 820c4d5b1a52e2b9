package by.calritra.spotishkafly.data.preferences

import by.calritra.spotishkafly.data.entity.SongsModel

/**
 * A playlist kept on the device; its id starts with "local_pl_".
 */
data class LocalPlaylist(
    val id: String,
    val name: String,
    val coverUri: String,
    val songs: List<SongsModel>,
    val createdAt: Long
)
