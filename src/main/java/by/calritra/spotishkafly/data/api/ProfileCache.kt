/*
 * Loads the current user's display name and first profile image into Compose state, so composables
 * reading name or imageUrl recompose when the background fetch completes. ensure may be called
 * repeatedly; it runs at most one fetch at a time and none once a name is set.
 */
package by.calritra.spotishkafly.data.api

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obdenix.spotify.Spotify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

object ProfileCache {

    var name by mutableStateOf<String?>(null)
        private set

    var imageUrl by mutableStateOf<String?>(null)
        private set

    private val fetching = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensure(context: Context) {
        // A failed token check or request leaves name null, so a later call retries.
        if (name != null || !fetching.compareAndSet(false, true)) return
        scope.launch {
            try {
                if (!SpotifyTokenProvider.ensureToken(context)) return@launch
                Spotify.me().onSuccess { me ->
                    name = me.displayName ?: me.id
                    imageUrl = me.images.firstOrNull()?.url
                }
            } finally {
                fetching.set(false)
            }
        }
    }

}
