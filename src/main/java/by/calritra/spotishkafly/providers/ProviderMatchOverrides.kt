package by.calritra.spotishkafly.providers

import org.json.JSONObject

/**
 * decode and encode are meant as a pair; decode also accepts a null value.
 */
object ProviderMatchOverrides {
    // A JSON object from song key to {provider, trackId}; null, blank or bad JSON gives no overrides.
    fun decode(value: String?): Map<String, ProviderMatchOverride> {
        if (value.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(value)
            json.keys().asSequence().associateWith { key ->
                val match = json.getJSONObject(key)
                ProviderMatchOverride(match.getString("provider"), match.getString("trackId"))
            }
        } catch (_: Throwable) { emptyMap() }
    }

    fun encode(overrides: Map<String, ProviderMatchOverride>): String =
        JSONObject().apply {
            overrides.forEach { (key, match) -> put(key, JSONObject().put("provider", match.provider).put("trackId", match.trackId)) }
        }.toString()
}
