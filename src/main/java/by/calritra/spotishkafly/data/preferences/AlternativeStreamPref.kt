package by.calritra.spotishkafly.data.preferences

import android.content.Context
import org.json.JSONObject

// The alternative stream chosen for a song (a YouTube video or a local file), keyed by the song's
// url, which is the player's query for it.
private const val PREF = "alternative_streams"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

fun getAlternativeStream(context: Context, songUrl: String): AlternativeStream? {
    val json = prefs(context).getString(songUrl, null) ?: return null
    return runCatching {
        JSONObject(json).let { AlternativeStream(it.getString("type"), it.getString("value"), it.optString("label")) }
    }.getOrNull()
}

/** null clears the song's alternative. */
fun setAlternativeStream(context: Context, songUrl: String, stream: AlternativeStream?) {
    val edit = prefs(context).edit()
    if (stream == null) edit.remove(songUrl)
    else edit.putString(songUrl, JSONObject().put("type", stream.type).put("value", stream.value).put("label", stream.label).toString())
    edit.apply()
}
