package by.calritra.spotishkafly.data.preferences

import android.content.Context

// Playback and app settings, one SharedPreferences file.
private const val PREF = "settings"

private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

// Qualities are kept by constant name; a name no constant has falls back to the default.
private fun getQuality(context: Context, key: String, default: StreamQuality): StreamQuality =
    StreamQuality.entries.firstOrNull { it.name == prefs(context).getString(key, null) } ?: default

private fun setQuality(context: Context, key: String, quality: StreamQuality) {
    prefs(context).edit().putString(key, quality.name).apply()
}

fun getWifiQuality(context: Context): StreamQuality = getQuality(context, "wifi_quality", StreamQuality.HIGH)

fun setWifiQuality(context: Context, quality: StreamQuality) = setQuality(context, "wifi_quality", quality)

fun getCellularQuality(context: Context): StreamQuality = getQuality(context, "cellular_quality", StreamQuality.NORMAL)

fun setCellularQuality(context: Context, quality: StreamQuality) = setQuality(context, "cellular_quality", quality)

fun getDownloadQuality(context: Context): StreamQuality = getQuality(context, "download_quality", StreamQuality.HIGH)

fun setDownloadQuality(context: Context, quality: StreamQuality) = setQuality(context, "download_quality", quality)

/**
 * Crossfade length in milliseconds; 0 means off.
 */
fun getCrossfadeMs(context: Context): Int = prefs(context).getInt("crossfade_ms", 0)

fun setCrossfadeMs(context: Context, ms: Int) {
    prefs(context).edit().putInt("crossfade_ms", ms).apply()
}

/**
 * DJ mode makes the crossfade beat-synced.
 */
fun isCrossfadeDjMode(context: Context): Boolean = prefs(context).getBoolean("crossfade_dj_mode", false)

fun setCrossfadeDjMode(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("crossfade_dj_mode", enabled).apply()
}

/**
 * Regular YouTube videos are tried after music results fail.
 */
fun isVideoFallbackEnabled(context: Context): Boolean = prefs(context).getBoolean("video_fallback", true)

fun setVideoFallbackEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("video_fallback", enabled).apply()
}

/**
 * Playback of the restored song starts on app start.
 */
fun isAutoPlayEnabled(context: Context): Boolean = prefs(context).getBoolean("autoplay", false)

fun setAutoPlayEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("autoplay", enabled).apply()
}

fun isLibraryGridView(context: Context): Boolean = prefs(context).getBoolean("library_grid_view", false)

fun setLibraryGridView(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("library_grid_view", enabled).apply()
}

/**
 * Repository checked for new versions; blank until the user sets one.
 */
fun getUpdateRepoUrl(context: Context): String = prefs(context).getString("update_repo_url", "").orEmpty()

fun setUpdateRepoUrl(context: Context, url: String) {
    prefs(context).edit().putString("update_repo_url", url).apply()
}
