/*
 * Lists the sort keys for history. Each key has a short label resource, and getDescriptiveLabel
 * resolves a direction-specific variant through the Context passed in.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class HistorySortOption(@StringRes val labelRes: Int) {
    DATE(R.string.history_sort_date),
    TITLE(R.string.history_sort_title),
    ARTIST(R.string.history_sort_artist);

    fun getDescriptiveLabel(context: Context, isDescending: Boolean): String {
        // This when is exhaustive, so every new key needs its own asc and desc strings. For
        // example, DATE with isDescending=false gives history_sort_date_asc.
        val res = when (this) {
            DATE -> if (isDescending) R.string.history_sort_date_desc else R.string.history_sort_date_asc
            TITLE -> if (isDescending) R.string.history_sort_title_desc else R.string.history_sort_title_asc
            ARTIST -> if (isDescending) R.string.history_sort_artist_desc else R.string.history_sort_artist_asc
        }
        return context.getString(res)
    }
}
