/*
 * Lists audio providers, each with a lowercase string id and a display-name resource. entries and
 * values() return them in the order declared here.
 */
package by.calritra.spotishkafly.data.preferences

import androidx.annotation.StringRes
import by.calritra.spotishkafly.R

enum class AudioProviderOrderItem(val id: String, @StringRes val displayNameRes: Int) {
    AMAZON("amazon", R.string.provider_amazon),
    QOBUZ("qobuz", R.string.provider_qobuz),
    TIDAL("tidal", R.string.provider_tidal),
    DEEZER("deezer", R.string.provider_deezer),
    SPOTIFLAC("spotiflac", R.string.provider_spotiflac),
    SOUNDCLOUD("soundcloud", R.string.provider_soundcloud),
    /**
     * This id is not the lowercased constant name, so matching must use id, not name.
     */
    YOUTUBE_MUSIC("youtube", R.string.provider_youtube_music)
}
