package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.SongsModel

// Liked song ids (SongsModel.id as a string), kept as one string set.
private const val PREF = "liked_songs"
private const val KEY_IDS = "ids"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

/**
 * A copy, so callers never hold the set SharedPreferences owns.
 */
fun getLikedSongIds(context: Context): Set<String> =
    prefs(context).getStringSet(KEY_IDS, null)?.toSet() ?: emptySet()

/**
 * Liking an id twice keeps it once.
 */
fun addLikedSongId(context: Context, id: String) {
    prefs(context).edit().putStringSet(KEY_IDS, getLikedSongIds(context) + id).apply()
}

fun removeLikedSongId(context: Context, id: String) {
    prefs(context).edit().putStringSet(KEY_IDS, getLikedSongIds(context) - id).apply()
}

fun isSongLiked(context: Context, id: String): Boolean = id in getLikedSongIds(context)

// The same functions in the receiver form some callers use.
@JvmName("getLikedSongIdsOf")
fun Context.getLikedSongIds(): Set<String> = getLikedSongIds(this)

@JvmName("addLikedSongIdTo")
fun Context.addLikedSongId(id: String) = addLikedSongId(this, id)

@JvmName("removeLikedSongIdFrom")
fun Context.removeLikedSongId(id: String) = removeLikedSongId(this, id)

@JvmName("isSongLikedIn")
fun Context.isSongLiked(id: String): Boolean = isSongLiked(this, id)

/**
 * The songs whose id is among ids, in the order of songs.
 */
fun getSongsByIds(ids: Collection<String>, songs: List<SongsModel>): List<SongsModel> =
    songs.filter { it.id.toString() in ids }

