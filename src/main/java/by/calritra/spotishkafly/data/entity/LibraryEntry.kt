package by.calritra.spotishkafly.data.entity

/**
 * One row of the library: a playlist (local or Spotify) or, when isPlaylist is false, an album,
 * whose artists are kept for opening its songs.
 */
data class LibraryEntry(
    val spotifyId: String,
    val name: String,
    val subtitle: String,
    val coverUri: String,
    val isPlaylist: Boolean,
    val isLocal: Boolean = false,
    val artists: String = "",
)
