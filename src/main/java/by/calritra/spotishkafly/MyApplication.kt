/*
 * Sets up the process-wide application object: it stores itself in a static holder, sends Spotify
 * logs to Logcat, sets YouTube's locale and session fields, then starts background loads on an IO
 * scope. The locale is set synchronously so later requests use it, while visitor data, three feed
 * loads and extractor setup run concurrently in no set order.
 */
package by.calritra.spotishkafly

import android.app.Application
import android.util.Log
import by.calritra.spotishkafly.data.api.Api
import com.obdenix.innertube.NewPipeExtractor
import com.obdenix.innertube.YouTube
import com.obdenix.innertube.models.YouTubeLocale
import com.obdenix.music.utils.cipher.CipherDeobfuscator
import com.obdenix.spotify.Spotify
import com.obdenix.spotify.SpotifyCanvas
import dagger.hilt.android.HiltAndroidApp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import noxid.fox.sckit.VMPPBridge

@HiltAndroidApp(Application::class)
class MyApplication : Hilt_MyApplication() {

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings; nothing here cancels the
     * scope, so it lasts as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this assignment throws.
        instance = this

        Spotify.setLogger { tag, message -> Log.d(VMPPBridge.decryptString(27030), "[$tag] $message") }
        SpotifyCanvas.setLogger { tag, message -> Log.d(VMPPBridge.decryptString(27050), "[$tag] $message") }
        CipherDeobfuscator.initialize(this)

        // Initialize YouTube with the device locale before any coroutine launches,
        // falling back to defaults when the country or language is blank.
        val deviceLocale = Locale.getDefault()
        val systemCountry  = deviceLocale.country.ifBlank  { VMPPBridge.decryptString(26250) }
        val systemLanguage = deviceLocale.language.ifBlank { VMPPBridge.decryptString(27070) }
        YouTube.locale = YouTubeLocale(
            gl = systemCountry,
            hl = systemLanguage,
        )

        // Move all heavy network/async work off the main thread
        appScope.launch {
            // Keeps the previous visitorData when the fetch fails, since getOrNull yields null on
            // failure.
            YouTube.visitorData = YouTube.visitorData().getOrNull() ?: YouTube.visitorData
        }
        YouTube.cookie = null

        val api = Api(this)

        appScope.launch {
            // The empty collect body only drives the flow to run, and runCatching keeps any thrown
            // error inside this launch.
            runCatching { api.getHomeFeed().collect { } }
        }
        appScope.launch {
            runCatching { api.getAlbums().collect { } }
        }
        appScope.launch {
            runCatching { api.getArtists().collect { } }
        }
        appScope.launch {
            runCatching { NewPipeExtractor.init() }
        }
    }

    companion object {
        @JvmStatic
        lateinit var instance: MyApplication
            private set
    }
}
