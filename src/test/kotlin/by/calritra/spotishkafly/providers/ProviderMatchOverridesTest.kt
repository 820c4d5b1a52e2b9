package by.calritra.spotishkafly.providers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderMatchOverridesTest {
    @Test
    fun decodeReadsWhatEncodeWrites() {
        val overrides = mapOf("sp1" to ProviderMatchOverride("qobuz", "123"), "sp2" to ProviderMatchOverride("tidal", "456"))
        assertEquals(overrides, ProviderMatchOverrides.decode(ProviderMatchOverrides.encode(overrides)))
        assertEquals(emptyMap<String, ProviderMatchOverride>(), ProviderMatchOverrides.decode(null))
        assertEquals(emptyMap<String, ProviderMatchOverride>(), ProviderMatchOverrides.decode("not json"))
    }
}
