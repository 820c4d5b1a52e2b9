/*
 * Turns audio the user picked into LocalTrack entries. importFolder lists a tree's direct children
 * through DocumentsContract, keeps rows whose MIME type starts with audio/, and hands their
 * document URIs to importFiles. importFiles reads each file's tags with MediaMetadataRetriever,
 * and displayName supplies a title when the tag is missing.
 */
package by.calritra.spotishkafly.data.local

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import by.calritra.spotishkafly.data.preferences.LocalTrack

/**
 * Reads picked audio files' tags into [LocalTrack]s. A file without a title tag is named after the
 * file; a file that can't be read is skipped.
 */
object LocalImport {

    fun importFiles(context: Context, uris: List<Uri>): List<LocalTrack> = uris.mapNotNull { uri ->
        runCatching {
            // Keeps access to the file after a restart; a URI without a persistable grant still imports.
            runCatching { context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // One retriever per file, released in finally even when setDataSource throws; the
            // outer runCatching then yields null, which mapNotNull drops.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                // A blank tag counts as missing.
                fun tag(key: Int) = retriever.extractMetadata(key)?.takeIf { it.isNotBlank() }
                // The id is the URI string's hash, so importing the same URI again gives the same
                // id, and it can be negative. A duration that does not parse becomes 0, and
                // coverUri stays empty.
                LocalTrack(
                    id = uri.toString().hashCode(),
                    uri = uri.toString(),
                    title = tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: displayName(context, uri),
                    artist = tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: "",
                    album = tag(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: "",
                    durationMs = tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0,
                    coverUri = "",
                )
            } finally {
                retriever.release()
            }
        }.getOrNull()
    }

    /** The audio files directly inside the picked folder. */
    fun importFolder(context: Context, uri: Uri): List<LocalTrack> {
        // This lists only the tree's root document's children, so files in subfolders are not
        // imported.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
        val files = mutableListOf<Uri>()
        // A null cursor leaves the list empty, and the import returns no tracks.
        context.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns follow the projection: 0 is the document id, 1 the MIME type; a null
                // MIME type is skipped.
                if (cursor.getString(1).orEmpty().startsWith("audio/")) {
                    files += DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))
                }
            }
        }
        return importFiles(context, files)
    }

    /**
     * Strips the extension: "song.mp3" becomes "song". With no row, the last path segment after
     * its last '/' is used the same way.
     */
    private fun displayName(context: Context, uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.substringBeforeLast('.') else null
        } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').substringBeforeLast('.')
}
