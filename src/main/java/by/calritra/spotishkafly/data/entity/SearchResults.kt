package by.calritra.spotishkafly.data.entity

import noxid.fox.sckit.VMPPBridge

/**
 * Every list defaults to empty, so a category with no results is an empty list rather than null.
 */
data class SearchResults(
    val songs: List<SongsModel> = emptyList(),
    val albums: List<AlbumsModel> = emptyList(),
    val artists: List<ArtistsModel> = emptyList(),
    val shows: List<PodcastModel> = emptyList(),
    val episodes: List<SongsModel> = emptyList()
) {
    // String form is produced by the protected bridge routine.
    override fun toString(): String {
        return VMPPBridge.invoke(110, arrayOf<Any?>(this)) as String
    }
}
