package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import org.json.JSONObject

// Songs imported from files on the device, stored as song JSON under their file URI.
private const val PREF = "local_songs"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

/**
 * By title; entries that don't parse are skipped.
 */
fun getLocalSongs(context: Context): List<SongsModel> =
    prefs(context).all.values.mapNotNull { v ->
        (v as? String)?.let { runCatching { OfflineCollectionsPref.parseSongFromObj(JSONObject(it)) }.getOrNull() }
    }.sortedBy { it.title }

/**
 * A file imported again replaces its earlier entry; the song's url is the file URI.
 */
fun addLocalTracks(context: Context, tracks: List<LocalTrack>) {
    val editor = prefs(context).edit()
    tracks.forEach { t ->
        val song = SongsModel(t.id, t.title, t.album, t.artist, t.coverUri, t.uri, durationMs = t.durationMs)
        editor.putString(t.uri, OfflineCollectionsPref.toJsonObject(song).toString())
    }
    editor.apply()
}

fun removeLocalTrack(context: Context, url: String) {
    prefs(context).edit().remove(url).apply()
}
