/*
 * Maps the user-facing stream quality choices to a label resource, a detail resource, a library
 * AudioQuality value and a lossless flag.
 */
package by.calritra.spotishkafly.data.preferences

import androidx.annotation.StringRes
import by.calritra.spotishkafly.R
import com.obdenix.music.constants.AudioQuality

enum class StreamQuality(
    @StringRes val labelRes: Int,
    @StringRes val detailRes: Int,
    val audioQuality: AudioQuality,
    val lossless: Boolean,
) {
    LOW(R.string.quality_low_label,
        R.string.quality_low_detail,
        AudioQuality.LOW,
        lossless = false
    ),
    /**
     * NORMAL maps to AudioQuality.AUTO rather than a fixed level.
     */
    NORMAL(R.string.quality_normal_label,
        R.string.quality_normal_detail,
        AudioQuality.AUTO,
        lossless = false
    ),
    HIGH(R.string.quality_high_label,
        R.string.quality_high_detail,
        AudioQuality.HIGH,
        lossless = false
    ),
    /**
     * LOSSLESS uses the same AudioQuality.HIGH as HIGH, so only the lossless flag tells the two
     * apart.
     */
    LOSSLESS(R.string.quality_lossless_label,
        R.string.quality_lossless_detail,
        AudioQuality.HIGH,
        lossless = true
    )
}
