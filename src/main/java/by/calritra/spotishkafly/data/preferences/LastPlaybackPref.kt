package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import org.json.JSONArray
import org.json.JSONObject

// The last song with its position, and the queue it played in, restored on the next start.
private const val PREF = "last_playback"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

fun saveLastPlayback(context: Context, song: SongsModel, positionMs: Long) {
    prefs(context).edit()
        .putString("song", OfflineCollectionsPref.toJsonObject(song).toString())
        .putLong("position_ms", positionMs)
        .apply()
}

/**
 * Null when nothing was saved or the saved song doesn't parse.
 */
fun loadLastPlayback(context: Context): Pair<SongsModel, Long>? {
    val prefs = prefs(context)
    val json = prefs.getString("song", null) ?: return null
    val song = runCatching { OfflineCollectionsPref.parseSongFromObj(JSONObject(json)) }.getOrNull() ?: return null
    return song to prefs.getLong("position_ms", 0L)
}

fun saveLastQueue(context: Context, queue: List<SongsModel>) {
    prefs(context).edit()
        .putString("queue", JSONArray(queue.map { OfflineCollectionsPref.toJsonObject(it) }).toString())
        .apply()
}

/**
 * Empty when nothing was saved; songs that don't parse are dropped.
 */
fun loadLastQueue(context: Context): List<SongsModel> {
    val array = runCatching { JSONArray(prefs(context).getString("queue", null) ?: return emptyList()) }
        .getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        array.optJSONObject(i)?.let { OfflineCollectionsPref.parseSongFromObj(it) }
    }
}
