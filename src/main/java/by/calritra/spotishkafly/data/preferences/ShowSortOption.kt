/*
 * Lists the sort keys for shows: date, title and duration. getDescriptiveLabel picks a
 * direction-specific string resource and resolves it through the Context passed in.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class ShowSortOption(@StringRes val labelRes: Int) {
    DATE(R.string.show_sort_date),
    TITLE(R.string.show_sort_title),
    DURATION(R.string.show_sort_duration);

    fun getDescriptiveLabel(context: Context, isDescending: Boolean): String {
        // This exhaustive when selects one resource per key and direction. For example, DURATION
        // ascending yields show_sort_duration_asc.
        val res = when (this) {
            DATE -> if (isDescending) R.string.show_sort_date_desc else R.string.show_sort_date_asc
            TITLE -> if (isDescending) R.string.show_sort_title_desc else R.string.show_sort_title_asc
            DURATION -> if (isDescending) R.string.show_sort_duration_desc else R.string.show_sort_duration_asc
        }
        return context.getString(res)
    }
}
