package by.calritra.spotishkafly.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Test double for the system's document provider: a picked backup folder ("root") over a temp dir,
 * answering the queries, create calls and file opens that DocumentFile makes.
 */
class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "test.documents"
        lateinit var root: File
        val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
    }

    private fun file(docId: String) = if (docId == "root") root else File(root, docId)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val docId = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment == "children") file(docId).list()!!.sorted() else listOf(docId)
        ids.forEach { id ->
            val dir = file(id).isDirectory
            cursor.addRow(columns.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> handOut(id)
                    Document.COLUMN_DISPLAY_NAME -> file(id).name
                    Document.COLUMN_MIME_TYPE -> if (dir) Document.MIME_TYPE_DIR else "application/json"
                    Document.COLUMN_FLAGS -> if (dir) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    // DocumentsContract.createDocument: an empty file with the given name, numbered if it is taken.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val wanted = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
        var name = wanted
        var n = 1
        while (File(root, name).exists()) name = "$wanted (${n++})"
        File(root, name).createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(treeUri, handOut(name))) }
    }

    // Each document handed out opens as a stream that writes its file from the start, as mode "wt"
    // would (the app's mode is a hidden string, a stand-in value here). Streams are registered with
    // the resolver because closing a ParcelFileDescriptor needs java.io opened to Robolectric.
    private fun handOut(id: String): String {
        if (id != "root") shadowOf(context!!.contentResolver).registerOutputStreamSupplier(
            DocumentsContract.buildDocumentUriUsingTree(treeUri, id)) { FileOutputStream(file(id)) }
        return id
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
