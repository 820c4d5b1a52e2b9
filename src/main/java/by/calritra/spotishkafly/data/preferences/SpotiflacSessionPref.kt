package by.calritra.spotishkafly.data.preferences

import android.content.Context
import org.json.JSONObject

/**
 * The SpotiFLAC session that the verification page hands over, kept for the SpotiFLAC provider.
 */
object SpotiflacSessionPref {

    private const val PREF = "spotiflac_session"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Null until a session was saved.
     */
    fun get(context: Context): SpotiflacSession? {
        val json = JSONObject(prefs(context).getString("session", null) ?: return null)
        return SpotiflacSession(json.getString("sessionId"), json.getString("sessionSecret"), json.getString("installId"), json.getString("expiresAt"))
    }

    fun save(context: Context, session: SpotiflacSession) {
        val json = JSONObject().put("sessionId", session.sessionId).put("sessionSecret", session.sessionSecret)
            .put("installId", session.installId).put("expiresAt", session.expiresAt)
        prefs(context).edit().putString("session", json.toString()).apply()
    }
}
