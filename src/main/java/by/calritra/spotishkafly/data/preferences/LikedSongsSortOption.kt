/*
 * Lists the sort keys for liked songs, each with a short label resource. getDescriptiveLabel
 * chooses an ascending or descending resource and resolves it with the Context it is given.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class LikedSongsSortOption(@StringRes val labelRes: Int) {
    DATE(R.string.liked_sort_date),
    TITLE(R.string.liked_sort_title),
    ARTIST(R.string.liked_sort_artist),
    ALBUM(R.string.liked_sort_album);

    fun getDescriptiveLabel(context: Context, isDescending: Boolean): String {
        // Every constant needs a branch here, since this when is used as an expression. For
        // example, ALBUM with isDescending=true resolves liked_sort_album_desc.
        val res = when (this) {
            DATE -> if (isDescending) R.string.liked_sort_date_desc else R.string.liked_sort_date_asc
            TITLE -> if (isDescending) R.string.liked_sort_title_desc else R.string.liked_sort_title_asc
            ARTIST -> if (isDescending) R.string.liked_sort_artist_desc else R.string.liked_sort_artist_asc
            ALBUM -> if (isDescending) R.string.liked_sort_album_desc else R.string.liked_sort_album_asc
        }
        return context.getString(res)
    }
}
