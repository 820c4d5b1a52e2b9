package by.calritra.spotishkafly.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.SpotifyTokenProvider
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.ui.screens.viewModelOwner
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.runBlocking

/** Composes [content] with [viewModels] as the ones hiltViewModel() hands out (no Hilt activity under test). */
internal fun ComposeContentTestRule.setContentWith(vararg viewModels: ViewModel, content: @Composable () -> Unit) {
    val owner = viewModelOwner(*viewModels)
    setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content) }
}

/** Signs in to the running stand-in. */
internal fun signIn() {
    SpotifySession.setSpDc(context, KNOWN_SP_DC)
    runBlocking { SpotifyTokenProvider.ensureToken(context) }
}

/** The saved tracks' ids as the stand-in now has them. */
internal fun savedTrackIds(): List<String> = runBlocking { Spotify.myTracks(50, 0).getOrThrow().items.map { it.track.id } }
