package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import java.io.File
import org.json.JSONObject

// Downloaded songs, stored as song JSON under the song id.
private const val PREF = "downloads"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

/**
 * Records a finished download; saving the same id again replaces it.
 */
fun addDownloadedSong(context: Context, song: SongsModel) {
    prefs(context).edit().putString(song.id.toString(), OfflineCollectionsPref.toJsonObject(song).put("addedAt", System.currentTimeMillis()).toString()).apply()
}

/** When the download was recorded, for the Downloads screen's date sort; 0 when unknown. */
fun downloadedAt(context: Context, songId: String): Long =
    prefs(context).getString(songId, null)?.let { runCatching { JSONObject(it).optLong("addedAt") }.getOrNull() } ?: 0L

fun isDownloaded(context: Context, songId: String): Boolean = prefs(context).contains(songId)

/**
 * Forgets the download; an unknown id changes nothing.
 */
fun removeDownload(context: Context, songId: String) {
    prefs(context).edit().remove(songId).apply()
}

/**
 * Entries that don't parse are skipped.
 */
fun Context.getDownloadedSongs(): List<SongsModel> =
    prefs(this).all.values.mapNotNull { v ->
        (v as? String)?.let { runCatching { OfflineCollectionsPref.parseSongFromObj(JSONObject(it)) }.getOrNull() }
    }

/** Where a song's download is kept: its id under files/downloads. */
fun downloadFile(context: Context, song: SongsModel): File = File(File(context.filesDir, "downloads"), song.id.toString())
