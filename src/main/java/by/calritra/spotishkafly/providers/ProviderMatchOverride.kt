package by.calritra.spotishkafly.providers

/**
 * A match chosen by hand: the provider and its track id to use for a song.
 */
data class ProviderMatchOverride(
    val provider: String,
    val trackId: String
)
