package by.calritra.spotishkafly.data.api

import android.content.Context

/**
 * The signed-in Deezer session: the arl cookie that the Deezer login screen keeps and the Deezer
 * provider sends. Blank when nobody is signed in.
 */
object DeezerSession {

    private const val PREF = "deezer_session"
    private const val KEY_ARL = "arl"

    fun arl(context: Context): String =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_ARL, null).orEmpty()

    fun setArl(context: Context, arl: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_ARL, arl).apply()
    }
}
