package by.calritra.spotishkafly.data.entity

/**
 * Every field has a default, so a model can be built from the name alone.
 */
data class ArtistOverviewModel(
    val spotifyId: String = "",
    val name: String = "",
    val verified: Boolean = false,
    val monthlyListeners: Long? = null,
    val biography: String? = null,
    val headerImageUrl: String = "",
    val avatarImageUrl: String = "",
    val topTracks: List<ArtistTrackUi> = emptyList(),
    val popularReleases: List<AlbumsModel> = emptyList(),
    val appearsOn: List<AlbumsModel> = emptyList(),
    val relatedArtists: List<ArtistsModel> = emptyList(),
    val featuredPlaylist: LibraryEntry? = null,
)
