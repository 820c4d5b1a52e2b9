/*
 * Caches lists of lyric lines per string key in a private SharedPreferences file. Each list is
 * stored as a JSON array of timeMs/text objects. get parses it back through linesFromJson, put
 * overwrites the key, and remove deletes it.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.LyricLine
import org.json.JSONArray
import org.json.JSONObject

object TranslationCachePref {

    private const val PREF = "translation_cache"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Null for an unknown key or a stored value that doesn't parse.
     */
    fun get(context: Context, key: String): List<LyricLine>? {
        val json = prefs(context).getString(key, null) ?: return null
        // Any throw is swallowed here, including one from linesFromJson on a missing field, and
        // the unreadable entry stays stored until put or remove replaces it.
        return try { linesFromJson(JSONArray(json)) } catch (_: Throwable) { null }
    }

    fun put(context: Context, key: String, lines: List<LyricLine>) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a get right after this sees the new list.
        prefs(context).edit().putString(key, linesToJson(lines).toString()).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}

// Lyric lines as JSON, shared with LyricsCachePref.
internal fun linesToJson(lines: List<LyricLine>): JSONArray =
    JSONArray(lines.map { JSONObject().put("timeMs", it.timeMs).put("text", it.text) })

internal fun linesFromJson(array: JSONArray): List<LyricLine> =
    (0 until array.length()).map { i ->
        val lineJson = array.getJSONObject(i)
        LyricLine(timeMs = lineJson.getLong("timeMs"), text = lineJson.getString("text"))
    }
