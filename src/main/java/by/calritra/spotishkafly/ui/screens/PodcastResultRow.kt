package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.PodcastModel

class PodcastResultRow(
    val podcast: PodcastModel,
    val onClick: () -> Unit,
    val index: Int
) {
    /**
     * The podcast's result row: its cover, name and publisher; a tap runs onClick.
     */
    @Composable
    operator fun invoke() = ResultRow(
        podcast.coverUri, podcast.name, stringResource(R.string.search_podcast_with_publisher) + " " + podcast.publisher,
        onClick = onClick
    )
}
