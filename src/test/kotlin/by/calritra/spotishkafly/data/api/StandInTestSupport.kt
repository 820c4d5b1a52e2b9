package by.calritra.spotishkafly.data.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.spotify.SpotifyStandIn

/** Points the Spotify and YouTube settings at a stand-in on a free port; sp_dc is the one its catalog knows. */
internal fun startStandIn(): SpotifyStandIn {
    val standIn = SpotifyStandIn()
    val baseUrl = standIn.start()
    System.setProperty("spotify.api.url", "$baseUrl/v1")
    System.setProperty("spotify.token.url", "$baseUrl/get_access_token")
    System.setProperty("youtube.api.url", baseUrl)
    System.setProperty("spotify.login.url", "$baseUrl/login")
    return standIn
}

/** Sets [settings] as system properties; the function returned puts back what they were. */
internal fun setProperties(settings: Map<String, String>): () -> Unit {
    val saved = settings.mapValues { (name, value) -> System.setProperty(name, value) }
    return { saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) } }
}

/** A test class that extends this has the Spotify stand-in running (see [startStandIn]) for all its tests. */
abstract class WithSpotifyStandIn {
    companion object {
        internal lateinit var standIn: SpotifyStandIn

        @BeforeClass @JvmStatic
        fun startSpotifyStandIn() { standIn = startStandIn() }

        @AfterClass @JvmStatic
        fun stopSpotifyStandIn() = standIn.stop()
    }
}

internal const val KNOWN_SP_DC = "standin-sp-dc"

internal val context: Context get() = ApplicationProvider.getApplicationContext()

internal fun <T> Flow<Response<T>>.all(): List<Response<T>> = runBlocking { toList() }

/** The data of the last emission, which must be a Success. */
internal fun <T> Flow<Response<T>>.data(): T = (all().last() as Response.Success<T>).data
