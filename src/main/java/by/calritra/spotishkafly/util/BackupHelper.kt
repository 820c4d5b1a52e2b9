/*
 * Turns local playlists, liked song ids and playback and library settings into one indented JSON
 * document, checks such documents, stores them in a folder tree picked through the Storage Access
 * Framework, and applies them back to preferences. createBackupJson builds the payload and
 * writeBackupToDirectory stores it; the auto and manual backup paths chain the two on the IO
 * dispatcher, and the manual path also refreshes the fixed-name auto file. restoreFromFileUri
 * reads a document, gates it through validateBackupJson, then applies playlists, liked ids and
 * settings in that order before clearing the home cache. The only shared state is the folder URI
 * and toggle kept in BackupPref plus the preference stores being read and written.
 */
package by.calritra.spotishkafly.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.getLikedSongIds
import by.calritra.spotishkafly.data.preferences.getCellularQuality
import by.calritra.spotishkafly.data.preferences.getCrossfadeMs
import by.calritra.spotishkafly.data.preferences.getDownloadQuality
import by.calritra.spotishkafly.data.preferences.getUpdateRepoUrl
import by.calritra.spotishkafly.data.preferences.getWifiQuality
import by.calritra.spotishkafly.data.preferences.isAutoPlayEnabled
import by.calritra.spotishkafly.data.preferences.isCrossfadeDjMode
import by.calritra.spotishkafly.data.preferences.isLibraryGridView
import by.calritra.spotishkafly.data.preferences.isVideoFallbackEnabled
import by.calritra.spotishkafly.data.preferences.setAutoPlayEnabled
import by.calritra.spotishkafly.data.preferences.setCellularQuality
import by.calritra.spotishkafly.data.preferences.setCrossfadeDjMode
import by.calritra.spotishkafly.data.preferences.setCrossfadeMs
import by.calritra.spotishkafly.data.preferences.setDownloadQuality
import by.calritra.spotishkafly.data.preferences.setLibraryGridView
import by.calritra.spotishkafly.data.preferences.setUpdateRepoUrl
import by.calritra.spotishkafly.data.preferences.setVideoFallbackEnabled
import by.calritra.spotishkafly.data.preferences.setWifiQuality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noxid.fox.sckit.VMPPBridge
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper to generate, validate and restore JSON snapshots of user data (playlists, liked songs, settings).
 * Uses the Storage Access Framework (SAF) to save backups to a user-selected folder.
 */
object BackupHelper {
    /**
     * Log tag used by every log call in this object.
     */
    private val TAG = VMPPBridge.decryptString(28988)

    /**
     * Fixed name for the automatic backup; because writeBackupToDirectory reuses a file that
     * already has this name, each auto backup overwrites the previous one instead of adding files.
     */
    private val AUTO_BACKUP_FILENAME = VMPPBridge.decryptString(28962)

    /**
     * Encapsulates playlists, liked songs and settings into a formatted JSON payload.
     */
    fun createBackupJson(context: Context): String {
        // validateBackupJson requires the first and third header values to match exactly and the
        // version to be at least 1, so these keys and values must stay in step with it; the
        // timestamp is never read back.
        val rootJson = JSONObject().apply {
            put(VMPPBridge.decryptString(29038), VMPPBridge.decryptString(27372))
            // The version written is 1, the lowest value the validator accepts.
            put(VMPPBridge.decryptString(22665), 1)
            put(VMPPBridge.decryptString(316), VMPPBridge.decryptString(29068))
            put(VMPPBridge.decryptString(1656), System.currentTimeMillis())
        }

        val dataJson = JSONObject()

        // 1. Local Playlists
        val playlistsArray = JSONArray()
        // Playlist and song keys written here must match the ones restoreFromFileUri reads; the
        // playlist id is read back as a string, the song id as an int.
        val localPlaylists = LocalPlaylistPref.getLocalPlaylists(context)
        localPlaylists.forEach { playlist ->
            val playlistJson = JSONObject().apply {
                put(VMPPBridge.decryptString(434), playlist.id)
                put(VMPPBridge.decryptString(298), playlist.name)
                put(VMPPBridge.decryptString(27110), playlist.coverUri)
                put(VMPPBridge.decryptString(27295), playlist.createdAt)
                
                val songsArray = JSONArray()
                playlist.songs.forEach { track ->
                    val songJson = JSONObject().apply {
                        put(VMPPBridge.decryptString(434), track.id)
                        put(VMPPBridge.decryptString(723), track.title)
                        put(VMPPBridge.decryptString(725), track.album)
                        put(VMPPBridge.decryptString(318), track.singer)
                        put(VMPPBridge.decryptString(27110), track.coverUri)
                        put(VMPPBridge.decryptString(120), track.url)
                        put(VMPPBridge.decryptString(323), track.spotifyTrackId)
                        put(VMPPBridge.decryptString(324), track.explicit)
                        put(VMPPBridge.decryptString(325), track.durationMs)
                        // On restore this field is read back with optString, defaulting to an
                        // empty string.
                        put(VMPPBridge.decryptString(27184), track.artistIds)
                    }
                    songsArray.put(songJson)
                }
                // The songs array is required on restore: getJSONArray throws when it is absent,
                // which aborts the whole restore.
                put(VMPPBridge.decryptString(244), songsArray)
            }
            playlistsArray.put(playlistJson)
        }
        dataJson.put(VMPPBridge.decryptString(29037), playlistsArray)

        // 2. Liked Song IDs
        val likedSongsArray = JSONArray()
        // Each id is converted with toInt, so ids must be numeric strings within Int range or
        // NumberFormatException escapes this method; restore turns them back with toString, so
        // "42" round-trips but "007" comes back as "7".
        val likedSongIds = getLikedSongIds(context)
        likedSongIds.forEach { id ->
            likedSongsArray.put(id.toInt())
        }
        dataJson.put(VMPPBridge.decryptString(29035), likedSongsArray)

        // 3. App Settings & Preferences
        val settingsJson = JSONObject().apply {
            // Qualities are stored by enum name so restore can rebuild them with
            // StreamQuality.valueOf; a name that no longer matches a constant is skipped on
            // restore.
            put(VMPPBridge.decryptString(29033), getWifiQuality(context).name)
            put(VMPPBridge.decryptString(29028), getCellularQuality(context).name)
            put(VMPPBridge.decryptString(29026), getDownloadQuality(context).name)
            put(VMPPBridge.decryptString(29025), getCrossfadeMs(context))
            put(VMPPBridge.decryptString(29024), isCrossfadeDjMode(context))
            put(VMPPBridge.decryptString(29023), isVideoFallbackEnabled(context))
            put(VMPPBridge.decryptString(29006), isAutoPlayEnabled(context))
            put(VMPPBridge.decryptString(29004), isLibraryGridView(context))
            put(VMPPBridge.decryptString(29000), getUpdateRepoUrl(context))
        }
        dataJson.put(VMPPBridge.decryptString(2698), settingsJson)

        // Final layout is root header plus one data object holding the playlists, liked ids and
        // settings sections; the validator only checks that the data key exists.
        rootJson.put(VMPPBridge.decryptString(2402), dataJson)

        // Indents nested values by two spaces, producing a human-readable file.
        return rootJson.toString(2)
    }

    /**
     * Validates the JSON schema structure of a backup payload.
     */
    fun validateBackupJson(jsonString: String): JSONObject? {
        // Any parse failure, including a top level that is not an object, yields null instead of
        // throwing.
        return try {
            val json = JSONObject(jsonString)
            val app = json.optString(VMPPBridge.decryptString(29038))
            val type = json.optString(VMPPBridge.decryptString(316))
            // The -1 default makes a missing or non-numeric version fail the check below; 0 is
            // rejected, 1 or higher accepted.
            val version = json.optInt(VMPPBridge.decryptString(22665), -1)
            
            // Only the header is checked; malformed sections inside data surface later as
            // exceptions during restore.
            if (app != VMPPBridge.decryptString(27372) || 
                type != VMPPBridge.decryptString(29068) || 
                version < 1 ||
                !json.has(VMPPBridge.decryptString(2402))
            ) {
                null
            } else {
                // The parsed object is returned so the caller does not parse the text a second
                // time.
                json
            }
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Writes the backup JSON file to the user's selected directory via Storage Access Framework.
     */
    fun writeBackupToDirectory(context: Context, filename: String, jsonString: String): Boolean {
        // Without a stored folder the write fails quietly, without logging.
        val dirUriStr = BackupPref.getDirectoryUri(context) ?: return false
        return try {
            // fromTreeUri expects a tree URI; canWrite turns false when the persisted permission
            // no longer grants writing.
            val dirTree = DocumentFile.fromTreeUri(context, Uri.parse(dirUriStr)) ?: return false
            if (!dirTree.canWrite()) {
                Log.w(TAG, VMPPBridge.decryptString(29406) + dirUriStr)
                return false
            }

            // Reuse an existing file with the same name, otherwise create one
            val targetFile = dirTree.findFile(filename)
                ?: dirTree.createFile(VMPPBridge.decryptString(23190), filename)
                ?: return false

            // Write the backup content
            context.contentResolver.openOutputStream(targetFile.uri, VMPPBridge.decryptString(22547))?.use { os ->
                os.write(jsonString.toByteArray(Charsets.UTF_8))
                // use closes the stream once flushed, including when write throws.
                os.flush()
            }
            true
        } catch (t: Throwable) {
            // Any exception during lookup, creation or writing, such as a revoked permission, is
            // logged and reported as false.
            Log.e(TAG, VMPPBridge.decryptString(29474), t)
            false
        }
    }

    /**
     * Automatically executed backup task.
     * Writes the new snapshot to the directory only if auto backup is enabled.
     */
    suspend fun performAutoBackup(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Both the toggle and the folder are checked before building JSON, so nothing is
        // serialized when either is missing.
        val autoBackupOn = BackupPref.isAutoBackupEnabled(context)
        if (!autoBackupOn) return@withContext false

        // Only null is rejected here, while performManualBackup also rejects a blank string.
        if (BackupPref.getDirectoryUri(context) == null) return@withContext false
        
        val json = createBackupJson(context)
        // A true result means the fixed-name file was written.
        val written = writeBackupToDirectory(context, AUTO_BACKUP_FILENAME, json)
        if (written) {
            Log.d(TAG, VMPPBridge.decryptString(28992))
        }
        return@withContext written
    }

    /**
     * User-triggered manual backup writing.
     */
    suspend fun performManualBackup(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // A blank stored value is treated like no folder at all.
        val dirUri = BackupPref.getDirectoryUri(context)
        if (dirUri.isNullOrBlank()) {
            return@withContext Pair(false, VMPPBridge.decryptString(29032))
        }

        // The pattern gives year, month, day, an underscore, then 24-hour hour, minute and second,
        // a 15-character stamp; two manual backups in the same second get the same name, and the
        // second overwrites the first.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name is a fixed prefix, the stamp and a fixed suffix.
        val filename = "${VMPPBridge.decryptString(29003)}$timestamp${VMPPBridge.decryptString(29030)}"
        
        val json = createBackupJson(context)
        val written = writeBackupToDirectory(context, filename, json)
        
        // Also refresh the auto-backup file
        performAutoBackup(context)

        // The auto backup result above is ignored and it only writes when enabled; success here
        // reflects the timestamped file alone.
        if (written) {
            // The folder part comes from getFolderDisplayName, so it falls back to a path segment
            // or a generic label when the name cannot be read.
            return@withContext Pair(true, "Backup saved as " + filename + " in " + getFolderDisplayName(context, dirUri))
        } else {
            return@withContext Pair(false, VMPPBridge.decryptString(29031))
        }
    }

    /**
     * Restores the application state from a selected JSON file.
     */
    suspend fun restoreFromFileUri(context: Context, fileUri: Uri): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // A read exception and a null stream both become null content and get the same message as
        // an empty file.
        val content = try {
            context.contentResolver.openInputStream(fileUri)?.use { istream ->
                istream.bufferedReader(Charsets.UTF_8).readText()
            }
        } catch (t: Throwable) {
            null
        }

        if (content.isNullOrBlank()) {
            return@withContext Pair(false, VMPPBridge.decryptString(29258))
        }

        // A document that fails the header check gets its own message, separate from the
        // unreadable-file case.
        val json = validateBackupJson(content) ?: return@withContext Pair(false, VMPPBridge.decryptString(29060))

        // Any exception from here on, such as a missing required key or a wrong value type, aborts
        // the restore; playlists and liked ids saved before the failure stay saved.
        try {
            // Counts playlists handed to savePlaylist and liked ids added, for the success
            // message.
            var acceptedCount = 0
            var likedRestoredCount = 0

            val dataJson = json.getJSONObject(VMPPBridge.decryptString(2402))

            // 1. Restore Local Playlists
            if (dataJson.has(VMPPBridge.decryptString(29037))) {
                val playlistsArray = dataJson.getJSONArray(VMPPBridge.decryptString(29037))
                for (i in 0 until playlistsArray.length()) {
                    val playlistJson = playlistsArray.getJSONObject(i)
                    // Required song fields are read with get* and throw when absent: songs, id,
                    // title, singer and url; album, cover, track id, explicit (false), duration
                    // (0) and artist ids (empty) fall back to defaults.
                    val songsArray = playlistJson.getJSONArray(VMPPBridge.decryptString(244))
                    val songsList = mutableListOf<SongsModel>()
                    for (j in 0 until songsArray.length()) {
                        val songJson = songsArray.getJSONObject(j)
                        songsList.add(
                            SongsModel(
                                id = songJson.getInt(VMPPBridge.decryptString(434)),
                                title = songJson.getString(VMPPBridge.decryptString(723)),
                                album = songJson.optString(VMPPBridge.decryptString(725)),
                                singer = songJson.getString(VMPPBridge.decryptString(318)),
                                coverUri = songJson.optString(VMPPBridge.decryptString(27110)),
                                url = songJson.getString(VMPPBridge.decryptString(120)),
                                spotifyTrackId = songJson.optString(VMPPBridge.decryptString(323)),
                                explicit = songJson.optBoolean(VMPPBridge.decryptString(324), false),
                                durationMs = songJson.optInt(VMPPBridge.decryptString(325), 0),
                                artistIds = songJson.optString(VMPPBridge.decryptString(27184), "")
                            )
                        )
                    }
                    // Playlist id and name are required; a missing creation time falls back to the
                    // current time.
                    val playlist = LocalPlaylist(
                        id = playlistJson.getString(VMPPBridge.decryptString(434)),
                        name = playlistJson.getString(VMPPBridge.decryptString(298)),
                        coverUri = playlistJson.optString(VMPPBridge.decryptString(27110)),
                        songs = songsList,
                        createdAt = playlistJson.optLong(VMPPBridge.decryptString(27295), System.currentTimeMillis())
                    )
                    // Each playlist is saved under the id taken from the backup.
                    LocalPlaylistPref.savePlaylist(context, playlist)
                    acceptedCount++
                }
            }

            // 2. Restore Liked Songs
            if (dataJson.has(VMPPBridge.decryptString(29035))) {
                val likedArray = dataJson.getJSONArray(VMPPBridge.decryptString(29035))
                for (k in 0 until likedArray.length()) {
                    // Each entry must be an int; 42 is stored as "42". The counter counts entries
                    // read, including ids that were already liked.
                    val id = likedArray.getInt(k).toString()
                    addLikedSongId(context, id)
                    likedRestoredCount++
                }
            }

            // 3. Restore Settings
            if (dataJson.has(VMPPBridge.decryptString(2698))) {
                // Each setting is applied only when its key is present, so absent keys leave the
                // current value untouched.
                val settingsJson = dataJson.getJSONObject(VMPPBridge.decryptString(2698))
                if (settingsJson.has(VMPPBridge.decryptString(29033))) {
                    // runCatching makes an unknown quality name skip just this setting, whereas
                    // the getInt, getBoolean and getString calls below throw on a wrong type and
                    // abort the restore.
                    runCatching { setWifiQuality(context, StreamQuality.valueOf(settingsJson.getString(VMPPBridge.decryptString(29033)))) }
                }
                if (settingsJson.has(VMPPBridge.decryptString(29028))) {
                    runCatching { setCellularQuality(context, StreamQuality.valueOf(settingsJson.getString(VMPPBridge.decryptString(29028)))) }
                }
                if (settingsJson.has(VMPPBridge.decryptString(29026))) {
                    runCatching { setDownloadQuality(context, StreamQuality.valueOf(settingsJson.getString(VMPPBridge.decryptString(29026)))) }
                }
                if (settingsJson.has(VMPPBridge.decryptString(29025))) {
                    setCrossfadeMs(context, settingsJson.getInt(VMPPBridge.decryptString(29025)))
                }
                if (settingsJson.has(VMPPBridge.decryptString(29024))) {
                    setCrossfadeDjMode(context, settingsJson.getBoolean(VMPPBridge.decryptString(29024)))
                }
                if (settingsJson.has(VMPPBridge.decryptString(29023))) {
                    setVideoFallbackEnabled(context, settingsJson.getBoolean(VMPPBridge.decryptString(29023)))
                }
                if (settingsJson.has(VMPPBridge.decryptString(29006))) {
                    setAutoPlayEnabled(context, settingsJson.getBoolean(VMPPBridge.decryptString(29006)))
                }
                if (settingsJson.has(VMPPBridge.decryptString(29004))) {
                    setLibraryGridView(context, settingsJson.getBoolean(VMPPBridge.decryptString(29004)))
                }
                if (settingsJson.has(VMPPBridge.decryptString(29000))) {
                    setUpdateRepoUrl(context, settingsJson.getString(VMPPBridge.decryptString(29000)))
                }
            }

            // Invalidate the cached home data
            Api.HomeCache.clear()

            // The message reports both counters, e.g. 3 playlists and 10 ids give "Restored 3
            // playlist(s) and 10" followed by a fixed suffix.
            return@withContext Pair(true, "Restored " + acceptedCount + " playlist(s) and " + likedRestoredCount + VMPPBridge.decryptString(29159))
        } catch (t: Throwable) {
            // The error text appends the exception message, which reads "null" when the exception
            // has none.
            Log.e(TAG, VMPPBridge.decryptString(29194), t)
            return@withContext Pair(false, VMPPBridge.decryptString(29229) + t.message)
        }
    }

    /**
     * Retrieves the document name of the selected folder.
     */
    fun getFolderDisplayName(context: Context, dirUriStr: String?): String {
        // A null or blank URI gets a fixed label without touching the resolver.
        if (dirUriStr.isNullOrBlank()) return VMPPBridge.decryptString(29352)
        return try {
            val uri = Uri.parse(dirUriStr)
            val dir = DocumentFile.fromTreeUri(context, uri)
            // Falls back from the document name to the URI's last path segment and then to a
            // literal label; any exception also yields that literal.
            dir?.name ?: uri.lastPathSegment ?: "Selected Folder"
        } catch (t: Throwable) {
            "Selected Folder"
        }
    }
}
