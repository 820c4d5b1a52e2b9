package by.calritra.spotishkafly.data.entity

/**
 * playCount is null when the source gives no play count.
 */
data class ArtistTrackUi(
    val track: SongsModel,
    val playCount: Long?,
)
