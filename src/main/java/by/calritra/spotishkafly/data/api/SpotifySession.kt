package by.calritra.spotishkafly.data.api

import android.content.Context

/**
 * The signed-in session: the sp_dc cookie that the token service exchanges for access tokens.
 * Blank when nobody is signed in.
 */
object SpotifySession {

    private const val PREF = "spotify_session"
    private const val KEY_SP_DC = "sp_dc"

    fun spDc(context: Context): String =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SP_DC, null).orEmpty()

    fun setSpDc(context: Context, spDc: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_SP_DC, spDc).apply()
    }
}
