/*
 * Describes four audio qualities, each with a numeric format id, lossless and hi-res flags, and
 * maximum bit depth and sample rate, and maps a format id back to its entry.
 */
package by.calritra.spotishkafly.providers

enum class QobuzAudioQuality(
    val formatId: Int,
    val isLossless: Boolean,
    val isHiRes: Boolean,
    val maxBitDepth: Int,
    val maxSampleRate: Int,
) {
    MP3_320(formatId = 5, isLossless = false, isHiRes = false, maxBitDepth = 16, maxSampleRate = 44_100),
    FLAC_16_44(formatId = 6, isLossless = true, isHiRes = false, maxBitDepth = 16, maxSampleRate = 44_100),
    FLAC_24_96(formatId = 7, isLossless = true, isHiRes = true, maxBitDepth = 24, maxSampleRate = 96_000),
    FLAC_24_192(formatId = 27, isLossless = true, isHiRes = true, maxBitDepth = 24, maxSampleRate = 192_000);

    companion object {
        /**
         * A null or unmatched id returns null, so 27 gives FLAC_24_192 and 8 gives null.
         */
        fun fromFormatId(id: Int?): QobuzAudioQuality? = entries.firstOrNull { it.formatId == id }
    }
}
