/*
 * Clears the player's caches, then shows the reset message as a toast on the main thread.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context

import by.calritra.spotishkafly.di.SongPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
internal suspend fun resetSessionCaches(
    context: Context,
    settingsYoutubeSessionStreamCachesReset: String
) {
    SongPlayer.clearCaches(context)
    // The toast is the block of withContext, so it runs after the clearing ends and on Main,
    // whatever thread called.
    withContext(
        Dispatchers.Main,
        SessionCacheResetUi(context, settingsYoutubeSessionStreamCachesReset, null) as suspend CoroutineScope.() -> Unit
    )
}
