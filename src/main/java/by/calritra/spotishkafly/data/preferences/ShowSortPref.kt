package by.calritra.spotishkafly.data.preferences

import android.content.Context

// The sort chosen on each show's screen, keyed by show id.
private const val PREF = "show_sort"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

/**
 * DATE until a sort is chosen for the show.
 */
fun getShowSortOption(context: Context, showId: String): ShowSortOption =
    ShowSortOption.entries.firstOrNull { it.name == prefs(context).getString("option_$showId", null) } ?: ShowSortOption.DATE

/**
 * Newest first until a direction is chosen for the show.
 */
fun isShowSortDescending(context: Context, showId: String): Boolean =
    prefs(context).getBoolean("descending_$showId", true)

fun setShowSort(context: Context, showId: String, option: ShowSortOption, descending: Boolean) {
    prefs(context).edit().putString("option_$showId", option.name).putBoolean("descending_$showId", descending).apply()
}
