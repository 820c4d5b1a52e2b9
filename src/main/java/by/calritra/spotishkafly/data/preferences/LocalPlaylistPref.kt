/*
 * Keeps device playlists in SharedPreferences, one JSON string per playlist under its id. Every
 * change is a read-modify-write: getLocalPlaylist parses the stored JSON, the caller copies the
 * playlist with an altered song list, and savePlaylist writes the whole playlist back. Songs use
 * OfflineCollectionsPref's song JSON, and matches decides which entries count as the same song.
 */
package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel
import noxid.fox.sckit.VMPPBridge
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local playlists, each stored as JSON under its id, with the same keys a backup uses.
 */
object LocalPlaylistPref {

    private const val PREF = "local_playlists"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Oldest first; entries that don't parse are skipped.
     */
    fun getLocalPlaylists(context: Context): List<LocalPlaylist> =
        prefs(context).all.values.mapNotNull { (it as? String)?.let(::parse) }.sortedBy { it.createdAt }

    /**
     * Null for an unknown id, and for stored JSON that parse rejects.
     */
    fun getLocalPlaylist(context: Context, id: String): LocalPlaylist? =
        prefs(context).getString(id, null)?.let(::parse)

    /**
     * Saving an id that exists replaces that playlist.
     */
    fun savePlaylist(context: Context, playlist: LocalPlaylist) {
        // Keys come from VMPPBridge.decryptString by number, and parse reads the same numbers, so
        // the two must change together.
        val json = JSONObject().apply {
            put(VMPPBridge.decryptString(434), playlist.id)
            put(VMPPBridge.decryptString(298), playlist.name)
            put(VMPPBridge.decryptString(27110), playlist.coverUri)
            put(VMPPBridge.decryptString(27295), playlist.createdAt)
            put(VMPPBridge.decryptString(244), JSONArray(playlist.songs.map { OfflineCollectionsPref.toJsonObject(it) }))
        }
        prefs(context).edit().putString(playlist.id, json.toString()).apply()
    }

    /**
     * A song matches by id, or by Spotify track id when that is not blank.
     */
    fun isSongInPlaylist(context: Context, playlistId: String, songId: Int, spotifyTrackId: String): Boolean =
        getLocalPlaylist(context, playlistId)?.songs?.any { it.matches(songId, spotifyTrackId) } == true

    /**
     * An unknown playlist or a song already in it changes nothing.
     */
    fun addSongToPlaylist(context: Context, playlistId: String, song: SongsModel) {
        val playlist = getLocalPlaylist(context, playlistId) ?: return
        if (playlist.songs.any { it.matches(song.id, song.spotifyTrackId) }) return
        // A new song goes to the end, keeping the existing order.
        savePlaylist(context, playlist.copy(songs = playlist.songs + song))
    }

    fun removeSongFromPlaylist(context: Context, playlistId: String, songId: Int, spotifyTrackId: String) {
        val playlist = getLocalPlaylist(context, playlistId) ?: return
        // Every matching entry is removed. An existing playlist is saved again even when nothing
        // matched.
        savePlaylist(context, playlist.copy(songs = playlist.songs.filterNot { it.matches(songId, spotifyTrackId) }))
    }

    /**
     * With a blank trackId only the numeric id counts. Song 7 with "" matches a stored song 7,
     * while song 8 with "abc" matches any stored song whose spotifyTrackId is "abc".
     */
    private fun SongsModel.matches(songId: Int, trackId: String) =
        id == songId || (trackId.isNotBlank() && spotifyTrackId == trackId)

    /**
     * Any exception, such as a missing id, name or songs array, makes the whole entry null. A
     * missing cover becomes "" and a missing createdAt becomes 0, which sorts that playlist first.
     * Songs that parseSongFromObj rejects are dropped.
     */
    private fun parse(json: String): LocalPlaylist? = try {
        val obj = JSONObject(json)
        val songsArr = obj.getJSONArray(VMPPBridge.decryptString(244))
        LocalPlaylist(
            id = obj.getString(VMPPBridge.decryptString(434)),
            name = obj.getString(VMPPBridge.decryptString(298)),
            coverUri = obj.optString(VMPPBridge.decryptString(27110)),
            songs = (0 until songsArr.length()).mapNotNull { OfflineCollectionsPref.parseSongFromObj(songsArr.getJSONObject(it)) },
            createdAt = obj.optLong(VMPPBridge.decryptString(27295))
        )
    } catch (_: Throwable) { null }
}
