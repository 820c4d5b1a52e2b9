/*
 * Lists the ways an album's tracks can be sorted. Each key has a short label resource, and
 * getDescriptiveLabel picks a second, direction-specific resource and resolves it through the
 * Context it is given.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class AlbumSortOption(@StringRes val labelRes: Int) {
    DEFAULT(R.string.album_sort_track_order),
    TITLE(R.string.album_sort_title),
    ARTIST(R.string.album_sort_artist),
    DURATION(R.string.album_sort_duration);

    fun getDescriptiveLabel(context: Context, isDescending: Boolean): String {
        // This when is exhaustive, so a new constant will not compile until it has an asc/desc
        // pair. For example, TITLE with isDescending=true resolves album_sort_title_desc.
        val res = when (this) {
            DEFAULT -> if (isDescending) R.string.album_sort_track_order_desc else R.string.album_sort_track_order_asc
            TITLE -> if (isDescending) R.string.album_sort_title_desc else R.string.album_sort_title_asc
            ARTIST -> if (isDescending) R.string.album_sort_artist_desc else R.string.album_sort_artist_asc
            DURATION -> if (isDescending) R.string.album_sort_duration_desc else R.string.album_sort_duration_asc
        }
        return context.getString(res)
    }
}
