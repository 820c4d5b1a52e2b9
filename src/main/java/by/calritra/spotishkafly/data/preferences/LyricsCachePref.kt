/*
 * Caches lyrics per key in a private SharedPreferences file, storing each Lyrics as a JSON object
 * with a "lines" array and a "synced" flag. put and get are symmetric, so anything put writes, get
 * can rebuild. remove drops one key and size counts the stored entries.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.Lyrics
import noxid.fox.sckit.VMPPBridge
import org.json.JSONObject

object LyricsCachePref {

    /**
     * The file is reopened on each call instead of being held, so the object keeps no Context.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(VMPPBridge.decryptString(27226), Context.MODE_PRIVATE)

    // Null for an unknown key or a stored value that doesn't parse.
    fun get(context: Context, key: String): Lyrics? {
        val json = prefs(context).getString(key, null) ?: return null
        return try {
            val obj = JSONObject(json)
            Lyrics(linesFromJson(obj.getJSONArray("lines")), obj.getBoolean("synced"))
        } catch (_: Throwable) { null }
    }

    fun put(context: Context, key: String, lyrics: Lyrics) {
        val json = JSONObject().put("lines", linesToJson(lyrics.lines)).put("synced", lyrics.synced)
        // apply() updates the in-memory map at once and writes to disk later, so a get right after
        // put already sees the entry.
        prefs(context).edit().putString(key, json.toString()).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    fun size(context: Context): Int {
        val prefs = context.getSharedPreferences(VMPPBridge.decryptString(27226), Context.MODE_PRIVATE)
        return prefs.all.size
    }
}
