/*
 * Lists the sort keys for the library: recency, title and creator. getDescriptiveLabel turns a key
 * and a direction into a localized label through the given Context.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class LibrarySortOption(@StringRes val labelRes: Int) {
    RECENTS(R.string.library_sort_recents),
    TITLE(R.string.library_sort_title),
    CREATOR(R.string.library_sort_creator);

    fun getDescriptiveLabel(context: Context, isDescending: Boolean): String {
        // This exhaustive when maps each key to one of two resources. For example, CREATOR
        // descending resolves library_sort_creator_desc, and a missing resource makes getString
        // throw.
        val res = when (this) {
            RECENTS -> if (isDescending) R.string.library_sort_recents_desc else R.string.library_sort_recents_asc
            TITLE -> if (isDescending) R.string.library_sort_title_desc else R.string.library_sort_title_asc
            CREATOR -> if (isDescending) R.string.library_sort_creator_desc else R.string.library_sort_creator_asc
        }
        return context.getString(res)
    }
}
