package by.calritra.spotishkafly.data.preferences

import android.content.Context

/**
 * The folder chosen for backups (a SAF tree URI) and the automatic backup switch.
 */
object BackupPref {

    private const val PREF = "backup"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Null until a folder is chosen.
     */
    fun getDirectoryUri(context: Context): String? = prefs(context).getString("directory_uri", null)

    fun setDirectoryUri(context: Context, uri: String?) {
        prefs(context).edit().putString("directory_uri", uri).apply()
    }

    fun isAutoBackupEnabled(context: Context): Boolean = prefs(context).getBoolean("auto_backup", false)

    fun setAutoBackupEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("auto_backup", enabled).apply()
    }
}
