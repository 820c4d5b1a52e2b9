package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import org.json.JSONArray
import org.json.JSONObject

// The songs played, newest first, each with the time it was started; a song played again moves to
// the front.
private const val PREF = "history"
private const val MAX_ENTRIES = 500

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

fun addToHistory(context: Context, song: SongsModel) {
    val kept = getHistoryEntries(context).filter { it.first.id != song.id }.take(MAX_ENTRIES - 1)
    val entries = listOf(song to System.currentTimeMillis()) + kept
    val array = JSONArray(entries.map { (s, playedAt) -> OfflineCollectionsPref.toJsonObject(s).put("played_at", playedAt) })
    prefs(context).edit().putString("entries", array.toString()).apply()
}

/** Each song with the time it was last started, newest first; entries that don't parse are dropped. */
fun getHistoryEntries(context: Context): List<Pair<SongsModel, Long>> {
    val array = runCatching { JSONArray(prefs(context).getString("entries", null) ?: return emptyList()) }
        .getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        val obj: JSONObject = array.optJSONObject(i) ?: return@mapNotNull null
        OfflineCollectionsPref.parseSongFromObj(obj)?.let { it to obj.optLong("played_at") }
    }
}

fun getHistory(context: Context): List<SongsModel> = getHistoryEntries(context).map { it.first }
