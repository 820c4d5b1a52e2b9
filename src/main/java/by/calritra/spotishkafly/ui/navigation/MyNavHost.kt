/*
 * Builds the app's navigation graph: it picks the start route from the stored Spotify session,
 * restores the last playback into the shared PlayerViewModel once on entry, and maps each route to
 * its screen composable. Routes that take arguments read them from the back-stack entry's Bundle,
 * using key names and route suffixes that the private helpers at the end resolve at runtime
 * through VMPPBridge.decryptString by numeric id. The restore step reads saved preferences, fills
 * the view model's queue and song state, and only then hands the track to SongPlayer, playing it
 * only when auto-play is on.
 */
package by.calritra.spotishkafly.ui.navigation

import android.util.Log
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.navArgument
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.preferences.isAutoPlayEnabled
import by.calritra.spotishkafly.data.preferences.loadLastPlayback
import by.calritra.spotishkafly.data.preferences.loadLastQueue
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.screens.AlbumScreen
import by.calritra.spotishkafly.ui.screens.ArtistReleasesScreen
import by.calritra.spotishkafly.ui.screens.ArtistScreen
import by.calritra.spotishkafly.ui.screens.CategoryScreen
import by.calritra.spotishkafly.ui.screens.DeezerIntroScreen
import by.calritra.spotishkafly.ui.screens.DeezerLoginScreen
import by.calritra.spotishkafly.ui.screens.DownloadsScreen
import by.calritra.spotishkafly.ui.screens.HistoryScreen
import by.calritra.spotishkafly.ui.screens.HomeScreen
import by.calritra.spotishkafly.ui.screens.LibraryScreen
import by.calritra.spotishkafly.ui.screens.LikedSongsScreen
import by.calritra.spotishkafly.ui.screens.LocalFilesScreen
import by.calritra.spotishkafly.ui.screens.PlayerScreen
import by.calritra.spotishkafly.ui.screens.PlaylistScreen
import by.calritra.spotishkafly.ui.screens.QueueScreen
import by.calritra.spotishkafly.ui.screens.SearchScreen
import by.calritra.spotishkafly.ui.screens.SettingsScreen
import by.calritra.spotishkafly.ui.screens.ShowScreen
import by.calritra.spotishkafly.ui.screens.SpotiflacVerifyScreen
import by.calritra.spotishkafly.ui.screens.SpotifyLoginScreen
import by.calritra.spotishkafly.ui.screens.SpotifyLoginScreenCustom
import by.calritra.spotishkafly.ui.screens.SpotifyLoginScreenOld
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.delay
import noxid.fox.sckit.VMPPBridge

/**
 * searchMode is passed unchanged to SearchScreen and defaults to 0; the PlayerViewModel obtained
 * here is the one the restore effect writes into.
 */
@Composable
fun MyNavHost(controller: NavHostController, searchMode: Int = 0) {
    val viewModel: PlayerViewModel = hiltViewModel()
    // Runs on every recomposition of this function, logging the current title under a tag resolved
    // by navHostLogTag().
    Log.d(navHostLogTag(), viewModel.currentSongTitle.value)
    val context = LocalContext.current
    // start screen depends on whether the user is already logged into Spotify
    val startDestination = if (SpotifySession.spDc(context).isBlank()) Routes.Login.route else Routes.Home.route

    // Restore last-played song on first composition
    LaunchedEffect(Unit) {
        // The restore waits 150 ms, then skips everything if a title is already present, so a
        // session that already has a song loaded is never overwritten.
        delay(150)
        if (viewModel.currentSongTitle.value.isBlank()) {
            val last = loadLastPlayback(context)
            if (last != null) {
                val (song, positionMs) = last
                // When the saved queue is empty the restored song becomes a one-item queue, so the
                // index lookup below always has a list to search.
                var queue = loadLastQueue(context)
                if (queue.isEmpty()) queue = listOf(song)
                // indexOfFirst yields -1 when the song's id is not in the saved queue;
                // coerceAtLeast maps that to 0, so a queue of three unrelated songs gives index 0.
                val index = queue.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
                // The queue is set before the song state so the index passed next refers to this
                // list.
                viewModel.updateQueue(queue)
                // The first state update uses false for the playing flag, leaving the player shown
                // as paused at the restored song.
                viewModel.updateSongState(song.coverUri, song.title, song.singer, false, song.id, index, song.album)
                // The saved position is recorded against the song's URL whether or not auto-play
                // follows.
                SongPlayer.setRestorePoint(song.url, positionMs)
                // With auto-play on, the state is repeated with the flag set to true and playback
                // starts with the tag "song/" plus the song id.
                if (isAutoPlayEnabled(context)) {
                    viewModel.updateSongState(song.coverUri, song.title, song.singer, true, song.id, index, song.album)
                    SongPlayer.playSong(song.url, context, "song/${song.id}")
                }
            }
        }
    }

    // Every transition, forward and back, is a 150 ms fade in or out.
    NavHost(
        navController = controller,
        startDestination = startDestination,
        enterTransition = { fadeIn(tween(150)) },
        exitTransition = { fadeOut(tween(150)) },
        popEnterTransition = { fadeIn(tween(150)) },
        popExitTransition = { fadeOut(tween(150)) }
    ) {
        // Three login variants are registered; only Routes.Login can be the start route, so the
        // other two open only when navigated to.
        composable(Routes.Login.route) { SpotifyLoginScreen(navController = controller) }
        composable(Routes.LoginOld.route) { SpotifyLoginScreenOld(navController = controller) }
        composable(Routes.LoginCustom.route) { SpotifyLoginScreenCustom(navController = controller) }
        composable(Routes.Home.route) { HomeScreen(navController = controller) }
        composable(Routes.Search.route) {
            SearchScreen(navController = controller, searchMode = searchMode)
        }
        composable(Routes.Library.route) { LibraryScreen(navController = controller) }

        // Player is shown as a dialog
        dialog(
            route = Routes.Player.route,
            dialogProperties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // The player is a dialog destination, so it is drawn over the screen beneath it; with
            // back press and outside taps disabled, it closes only through the navigation calls
            // the screen makes.
            PlayerScreen(navController = controller)
        }

        composable(Routes.Queue.route) { QueueScreen(navController = controller) }
        composable(Routes.Liked.route) { LikedSongsScreen(navController = controller) }
        composable(Routes.Downloads.route) { DownloadsScreen(navController = controller) }
        composable(Routes.Settings.route) { SettingsScreen(navController = controller) }
        composable(Routes.History.route) { HistoryScreen(navController = controller) }
        composable(Routes.LocalFiles.route) { LocalFilesScreen(navController = controller) }
        composable(Routes.DeezerIntro.route) { DeezerIntroScreen(navController = controller) }
        // The next query argument defaults to an empty string, so opening the route without it
        // still matches, and orEmpty turns a missing value into "" for DeezerLoginScreen.
        composable(
            route = Routes.DeezerLogin.route + "?next={next}",
            arguments = listOf(navArgument(deezerNextNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            DeezerLoginScreen(
                navController = controller,
                nextRoute = backStackEntry.arguments?.getString(deezerNextBundleKey()).orEmpty()
            )
        }
        // Same optional next argument as the Deezer login route; the argument is declared with the
        // Deezer helper's name, and the value is read with spotiflacNextBundleKey().
        composable(
            route = Routes.SpotiflacVerify.route + "?next={next}",
            arguments = listOf(navArgument(deezerNextNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            SpotiflacVerifyScreen(
                navController = controller,
                nextRoute = backStackEntry.arguments?.getString(spotiflacNextBundleKey()).orEmpty()
            )
        }

        // The genre is a required path segment, while the title is an optional query argument
        // defaulting to "".
        composable(
            route = Routes.Category.route + "/{genre}?title={title}",
            arguments = listOf(navArgument(categoryTitleNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            val slug = backStackEntry.arguments?.getString(categoryGenreArgKey()).orEmpty()
            val title = backStackEntry.arguments?.getString(categoryTitleArgName()).orEmpty()
            // A blank title falls back to the slug, so an entry with genre "rock" and no title
            // shows "rock".
            CategoryScreen(
                navController = controller,
                genreSlug = slug,
                genreTitle = title.ifBlank { slug }
            )
        }

        // If the first argument is absent the lambda returns early and nothing is drawn; the
        // second falls back to "" through orEmpty.
        composable(
            route = Routes.Album.route + albumRouteSuffix(),
            arguments = listOf(navArgument(albumNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            val album = backStackEntry.arguments?.getString(albumFirstArgKey()) ?: return@composable
            val artist = backStackEntry.arguments?.getString(albumSecondArgKey()).orEmpty()
            AlbumScreen(navController = controller, album = album, artist = artist)
        }
        // Same shape as the album route: a missing id draws nothing, and a missing title becomes
        // "".
        composable(
            route = Routes.Playlist.route + playlistRouteSuffix(),
            arguments = listOf(navArgument(playlistNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString(playlistFirstArgKey()) ?: return@composable
            val title = backStackEntry.arguments?.getString(playlistSecondArgKey()).orEmpty()
            PlaylistScreen(navController = controller, playlistId = id, playlistName = title)
        }
        // The Show route declares its default argument with playlistNavArgName(), the same helper
        // the Playlist route uses.
        composable(
            route = Routes.Show.route + showRouteSuffix(),
            arguments = listOf(navArgument(playlistNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString(showFirstArgKey()) ?: return@composable
            val title = backStackEntry.arguments?.getString(showSecondArgKey()).orEmpty()
            ShowScreen(navController = controller, showId = id, showName = title)
        }
        // No arguments list is given here, so the route uses the library's default argument
        // handling, and a missing id draws nothing.
        composable(Routes.ArtistReleases.route + "/{aString}") { backStackEntry ->
            val id = backStackEntry.arguments?.getString(artistReleasesArgKey()) ?: return@composable
            ArtistReleasesScreen(navController = controller, artistId = id)
        }
        // A missing id draws nothing; a missing name is passed to ArtistScreen as "".
        composable(
            route = Routes.Artist.route + artistRouteSuffix(),
            arguments = listOf(navArgument(artistNavArgName()) { defaultValue = "" })
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString(artistFirstArgKey()) ?: return@composable
            val name = backStackEntry.arguments?.getString(artistSecondArgKey()).orEmpty()
            ArtistScreen(navController = controller, artistId = id, artistName = name)
        }
    }
}

/**
 * Each helper calls decryptString anew on every call, with no caching, so route strings are
 * resolved each time the graph is built.
 */
private fun showRouteSuffix(): String = VMPPBridge.decryptString(27797)

private fun playlistFirstArgKey(): String = VMPPBridge.decryptString(28525)

private fun artistReleasesArgKey(): String = VMPPBridge.decryptString(28611)

/**
 * Ids are shared between helpers: 298 here and for both second-argument keys of the Playlist and
 * Show routes, 199 for all three next-argument helpers, and 723 for both category title helpers,
 * so each group returns the same string.
 */
private fun playlistNavArgName(): String = VMPPBridge.decryptString(298)

private fun artistNavArgName(): String = VMPPBridge.decryptString(27191)

private fun deezerNextBundleKey(): String = VMPPBridge.decryptString(199)

private fun playlistSecondArgKey(): String = VMPPBridge.decryptString(298)

private fun categoryGenreArgKey(): String = VMPPBridge.decryptString(27781)

private fun spotiflacNextBundleKey(): String = VMPPBridge.decryptString(199)

private fun albumNavArgName(): String = VMPPBridge.decryptString(27057)

private fun playlistRouteSuffix(): String = VMPPBridge.decryptString(27788)

private fun showFirstArgKey(): String = VMPPBridge.decryptString(28577)

private fun showSecondArgKey(): String = VMPPBridge.decryptString(298)

private fun deezerNextNavArgName(): String = VMPPBridge.decryptString(199)

private fun categoryTitleArgName(): String = VMPPBridge.decryptString(723)

/**
 * Called during every recomposition through the log line in MyNavHost.
 */
private fun navHostLogTag(): String = VMPPBridge.decryptString(27698)

private fun categoryTitleNavArgName(): String = VMPPBridge.decryptString(723)
