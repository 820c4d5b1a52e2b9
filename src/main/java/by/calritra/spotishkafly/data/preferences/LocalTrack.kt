/*
 * Immutable record describing one locally stored audio track and its metadata.
 */
package by.calritra.spotishkafly.data.preferences

data class LocalTrack(
    val id: Int,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Int,
    val coverUri: String
)
