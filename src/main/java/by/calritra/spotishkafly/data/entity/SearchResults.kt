/*
 * Groups the lists a search returns: songs, albums, artists, shows as PodcastModel, and episodes
 * as SongsModel.
 */
package by.calritra.spotishkafly.data.entity

/**
 * Every list defaults to empty, so SearchResults() means a search with no results.
 */
data class SearchResults(
    val songs: List<SongsModel> = emptyList(),
    val albums: List<AlbumsModel> = emptyList(),
    val artists: List<ArtistsModel> = emptyList(),
    val shows: List<PodcastModel> = emptyList(),
    val episodes: List<SongsModel> = emptyList()
) {
    // The data-class form, with every list.
    override fun toString(): String {
        return "SearchResults(songs=$songs, albums=$albums, artists=$artists, shows=$shows, episodes=$episodes)"
    }
}
