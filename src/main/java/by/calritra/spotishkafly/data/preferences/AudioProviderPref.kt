package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.providers.ProviderMatchOverride
import by.calritra.spotishkafly.providers.ProviderMatchOverrides

/**
 * The audio providers' order as the user set it, and the provider matches chosen for songs, keyed by
 * the song's query.
 */
object AudioProviderPref {

    private const val PREF = "audio_providers"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** The stored order by id, then the providers it lacks in the enum's order. */
    fun getOrder(context: Context): List<AudioProviderOrderItem> {
        val stored = prefs(context).getString("order", null).orEmpty().split(',')
            .mapNotNull { id -> AudioProviderOrderItem.entries.firstOrNull { it.id == id } }
        return (stored + AudioProviderOrderItem.entries).distinct()
    }

    fun setOrder(context: Context, order: List<AudioProviderOrderItem>) {
        prefs(context).edit().putString("order", order.joinToString(",") { it.id }).apply()
    }

    fun getMatchOverrides(context: Context): Map<String, ProviderMatchOverride> =
        ProviderMatchOverrides.decode(prefs(context).getString("match_overrides", null))

    fun setMatchOverride(context: Context, songKey: String, override: ProviderMatchOverride) {
        val overrides = getMatchOverrides(context) + (songKey to override)
        prefs(context).edit().putString("match_overrides", ProviderMatchOverrides.encode(overrides)).apply()
    }
}
