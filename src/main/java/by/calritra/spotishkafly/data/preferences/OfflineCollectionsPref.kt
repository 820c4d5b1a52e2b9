/*
 * Persists offline albums and playlists in a private SharedPreferences file, one JSON string per
 * collection id. saveCollection encodes through toJson and toJsonObject, and getCollection and
 * getOfflineCollections decode through parseCollection and parseSongFromObj. The JSON keys come
 * from VMPPBridge.decryptString ids, so the writers and readers must use the same id for each
 * field.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import noxid.fox.sckit.VMPPBridge
import org.json.JSONArray
import org.json.JSONObject

object OfflineCollectionsPref {

    /**
     * Decrypted once, when the object is first used, and shared by every method as the file name.
     */
    private val PREF = VMPPBridge.decryptString(27246)

    // Stored as JSON under the collection id, so saving the same id again replaces it.
    fun saveCollection(
        context: Context,
        id: String,
        name: String,
        coverUri: String,
        artists: String,
        isPlaylist: Boolean,
        songs: List<SongsModel>
    ) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(id, toJson(OfflineCollection(id, name, coverUri, artists, isPlaylist, songs))).apply()
    }

    fun getCollection(context: Context, id: String): OfflineCollection? {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Returns the stored collection even when none of its songs is downloaded, unlike
        // getOfflineCollections.
        val json = prefs.getString(id, null) ?: return null
        return parseCollection(json)
    }

    fun getOfflineCollections(context: Context): List<OfflineCollection> {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Non-string entries and unparseable JSON are skipped. A collection is listed only if at
        // least one song id, as a string, passes isDownloaded, so a stored collection of three
        // songs with none downloaded is left out.
        return prefs.all.values.mapNotNull { v ->
            (v as? String)?.let { parseCollection(it) }
        }.filter { col ->
            col.songs.any { song -> isDownloaded(context, song.id.toString()) }
        }
    }

    // Writes the keys parseCollection reads.
    private fun toJson(collection: OfflineCollection): String =
        JSONObject().apply {
            put(VMPPBridge.decryptString(434), collection.id)
            put(VMPPBridge.decryptString(298), collection.name)
            put(VMPPBridge.decryptString(27110), collection.coverUri)
            put(VMPPBridge.decryptString(246), collection.artists)
            put(VMPPBridge.decryptString(429), collection.isPlaylist)
            put(VMPPBridge.decryptString(244), JSONArray(collection.songs.map { toJsonObject(it) }))
        }.toString()

    /**
     * Builds one song object with the keys parseSongFromObj reads, so a song written here reads
     * back the same.
     */
    internal fun toJsonObject(song: SongsModel): JSONObject =
        JSONObject().apply {
            put(VMPPBridge.decryptString(434), song.id)
            put(VMPPBridge.decryptString(723), song.title)
            put(VMPPBridge.decryptString(725), song.album)
            put(VMPPBridge.decryptString(318), song.singer)
            put(VMPPBridge.decryptString(27110), song.coverUri)
            put(VMPPBridge.decryptString(120), song.url)
            put(VMPPBridge.decryptString(323), song.spotifyTrackId)
            put(VMPPBridge.decryptString(324), song.explicit)
            put(VMPPBridge.decryptString(325), song.durationMs)
            put(VMPPBridge.decryptString(27184), song.artistIds)
        }

    private fun parseCollection(json: String): OfflineCollection? {
        return try {
            val obj = JSONObject(json)
            // A missing songs array or a missing id, name, cover, artists or playlist flag throws,
            // and the catch turns that into null for the whole collection.
            val songsArr = obj.getJSONArray(VMPPBridge.decryptString(244))
            val songs = mutableListOf<SongsModel>()
            for (i in 0 until songsArr.length()) {
                val songJson = songsArr.getJSONObject(i)
                // A song that fails to parse is dropped instead of failing the collection, so
                // three stored songs with one lacking its url load as a collection of two.
                parseSongFromObj(songJson)?.let { songs.add(it) }
            }
            OfflineCollection(
                id = obj.getString(VMPPBridge.decryptString(434)),
                name = obj.getString(VMPPBridge.decryptString(298)),
                coverUri = obj.getString(VMPPBridge.decryptString(27110)),
                artists = obj.getString(VMPPBridge.decryptString(246)),
                isPlaylist = obj.getBoolean(VMPPBridge.decryptString(429)),
                songs = songs
            )
        } catch (_: Throwable) { null }
    }

    /**
     * id, title, singer and url are required and make this return null when missing. The other
     * fields fall back to optional-value defaults.
     */
    internal fun parseSongFromObj(songJson: JSONObject): SongsModel? {
        return try {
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
        } catch (_: Throwable) { null }
    }

    /**
     * Removes every saved collection at once. Like the other writes, it is applied to disk
     * asynchronously.
     */
    fun clearAll(context: Context) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }
}
