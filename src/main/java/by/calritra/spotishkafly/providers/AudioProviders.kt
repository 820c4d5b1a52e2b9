package by.calritra.spotishkafly.providers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import by.calritra.spotishkafly.data.preferences.AudioProviderPref
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.getCellularQuality
import by.calritra.spotishkafly.data.preferences.getDownloadQuality
import by.calritra.spotishkafly.data.preferences.getWifiQuality

/** A service a song's stream can come from. */
interface AudioProvider {
    val item: AudioProviderOrderItem
    val isLossless: Boolean

    /** The service's base URL (a setting); asked whether the service is up. */
    val baseUrl: String

    /** False when the service needs a sign-in that isn't stored. */
    fun isSignedIn(context: Context): Boolean = true

    /** The id of the best-ranked candidate for the query, or null. */
    suspend fun findTrackId(context: Context, query: String): String?

    suspend fun streamUrl(context: Context, trackId: String): String?
}

/** The stream-resolution chain over the providers. */
object AudioProviders {

    val all: List<AudioProvider> = listOf(
        QobuzAudioProvider, TidalAudioProvider, DeezerAudioProvider, SpotiflacAudioProvider, SoundCloudAudioProvider
    )

    /** The stream quality chosen for downloads, or for the network in use (Wi-Fi or cellular). */
    fun chosenQuality(context: Context, forDownload: Boolean): StreamQuality {
        if (forDownload) return getDownloadQuality(context)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        return if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) getWifiQuality(context)
        else getCellularQuality(context)
    }

    /**
     * Asks the providers in the user's order (lossless ones only when [lossless]; YouTube, the fallback,
     * is left to the caller) for the song's [searchText]. The match stored for the song's [query] is
     * tried before any search (a lossy provider's only when not [lossless]); a match found by
     * searching is stored for it. Each step goes to [log].
     */
    suspend fun resolve(
        context: Context,
        query: String,
        searchText: String,
        lossless: Boolean,
        log: (String) -> Unit
    ): String? {
        val chain = AudioProviderPref.getOrder(context).mapNotNull { item -> all.firstOrNull { it.item == item } }
            .filter { lossless || !it.isLossless }
        AudioProviderPref.getMatchOverrides(context)[query]?.let { override ->
            val provider = chain.firstOrNull { it.item.id == override.provider && (it.isLossless || !lossless) }
            if (provider != null && provider.isSignedIn(context)) {
                val name = context.getString(provider.item.displayNameRes)
                log("$name: chosen match ${override.trackId}")
                provider.streamUrl(context, override.trackId)?.let { log("\u2713 $name: stream found"); return it }
                log("\u2717 $name: no stream for ${override.trackId}")
            }
        }
        for (provider in chain) {
            val name = context.getString(provider.item.displayNameRes)
            if (!provider.isSignedIn(context)) {
                log("$name: skipped, not signed in")
                continue
            }
            log("$name: searching \"$searchText\"")
            val trackId = provider.findTrackId(context, searchText)
            val url = trackId?.let { provider.streamUrl(context, it) }
            if (trackId == null || url == null) {
                log("\u2717 $name: " + if (trackId == null) "no match" else "no stream for $trackId")
                continue
            }
            AudioProviderPref.setMatchOverride(context, query, ProviderMatchOverride(provider.item.id, trackId))
            log("\u2713 $name: track $trackId")
            return url
        }
        return null
    }
}
