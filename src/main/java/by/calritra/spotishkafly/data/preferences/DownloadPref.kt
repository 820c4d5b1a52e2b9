package by.calritra.spotishkafly.data.preferences

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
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
    prefs(context).edit().putString(song.id.toString(), OfflineCollectionsPref.toJsonObject(song).toString()).apply()
}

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

/** The MIME type and file extension of an audio file, from its first bytes. */
private fun audioType(header: ByteArray): Pair<String, String> {
    val text = String(header, Charsets.ISO_8859_1)
    return when {
        text.startsWith("RIFF") -> "audio/wav" to "wav"
        text.startsWith("fLaC") -> "audio/flac" to "flac"
        text.startsWith("OggS") -> "audio/ogg" to "ogg"
        text.startsWith("\u001AE\u00DF\u00A3") -> "audio/webm" to "webm"
        text.length >= 8 && text.substring(4, 8) == "ftyp" -> "audio/mp4" to "m4a"
        else -> "audio/mpeg" to "mp3"
    }
}

/**
 * Copies the song's download into the device's Music collection as "singer - title"; false when
 * it has no download or the copy fails.
 */
fun exportDownload(context: Context, song: SongsModel): Boolean {
    val file = downloadFile(context, song)
    if (!file.exists()) return false
    return runCatching {
        val header = ByteArray(12)
        file.inputStream().use { it.read(header) }
        val (mime, extension) = audioType(header)
        val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "${song.singer} - ${song.title}.$extension")
            put(MediaStore.Audio.Media.MIME_TYPE, mime)
            put(MediaStore.Audio.Media.TITLE, song.title)
            put(MediaStore.Audio.Media.ARTIST, song.singer)
            put(MediaStore.Audio.Media.ALBUM, song.album)
            if (pending) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        if (pending) resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
        true
    }.getOrDefault(false)
}
