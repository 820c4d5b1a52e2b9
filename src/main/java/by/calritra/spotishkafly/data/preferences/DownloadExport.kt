/*
 * Exports a song's download to the device's shared audio collection. It checks that the file
 * exists, works out the container from the first bytes, inserts a MediaStore row with the song's
 * tags, then copies the file into that row.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import by.calritra.spotishkafly.data.entity.SongsModel

/**
 * Copies a downloaded song into the shared Music collection as "singer - title", typed by the
 * file's first bytes. False when the song has no download or the copy fails; a half-written entry
 * is removed.
 */
fun exportDownload(context: Context, song: SongsModel): Boolean {
    val file = downloadFile(context, song)
    if (!file.isFile) return false
    // Reads up to 12 bytes. A shorter file leaves the rest of the array zero, so it matches no
    // signature below and is named mp3.
    val head = file.inputStream().use { input -> ByteArray(12).also { input.read(it) } }
    val (extension, mimeType) = when {
        String(head, 0, 4, Charsets.ISO_8859_1) == "fLaC" -> "flac" to "audio/flac"
        String(head, 0, 4, Charsets.ISO_8859_1) == "OggS" -> "ogg" to "audio/ogg"
        String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "m4a" to "audio/mp4"
        head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() -> "webm" to "audio/webm"
        else -> "mp3" to "audio/mpeg"
    }
    val values = ContentValues().apply {
        // A slash would be read as a folder separator, so "A/B - Song" is stored as "A_B -
        // Song.mp3".
        put(MediaStore.Audio.Media.DISPLAY_NAME, "${song.singer} - ${song.title}.$extension".replace('/', '_'))
        put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
        put(MediaStore.Audio.Media.TITLE, song.title)
        put(MediaStore.Audio.Media.ARTIST, song.singer)
        put(MediaStore.Audio.Media.ALBUM, song.album)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
    }
    val resolver = context.contentResolver
    // A failed or refused insert returns false before anything is written.
    val uri = runCatching { resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull() ?: return false
    // A null output stream throws inside runCatching, so that case also deletes the new row.
    return runCatching {
        resolver.openOutputStream(uri)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
    }.onFailure { resolver.delete(uri, null, null) }.isSuccess
}
