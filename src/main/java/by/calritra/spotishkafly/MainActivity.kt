/*
 * Starts the app's single activity. On a fresh start it launches a one-off auto-backup task in the
 * activity's lifecycle scope, then sets a Compose UI in a dark Material theme. One navigation
 * controller drives both the nav host inside the scaffold and the bottom bar. The current route
 * and the player's loaded song decide whether the bottom bar and the mini-player show.
 */
package by.calritra.spotishkafly

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import by.calritra.spotishkafly.ui.navigation.MainBottomNavigation
import by.calritra.spotishkafly.ui.navigation.MyNavHost
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.screens.performAutoBackupTask
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Hilt generates Hilt_MainActivity, which injects this activity as part of onCreate; hiltViewModel
 * below relies on the activity being a Hilt entry point.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per start, not on re-creation; performAutoBackup writes only with the switch on and a folder chosen.
        if (savedInstanceState == null) lifecycleScope.launch { performAutoBackupTask(applicationContext) }
        setContent {
            // Background and surface share AppBackground, so scaffold and sheets take the same
            // dark colour.
            MaterialTheme(colorScheme = darkColorScheme(primary = AppPalette, background = AppBackground, surface = AppBackground)) {
                val controller = rememberNavController()
                // Hidden on the sign-in routes; the mini-player shows only while a song is loaded.
                val route = controller.currentBackStackEntryAsState().value?.destination?.route
                val signIn = route in listOf(Routes.Login.route, Routes.LoginOld.route, Routes.LoginCustom.route)
                // A currentSongId of -1 stands for no loaded song.
                val songLoaded = hiltViewModel<PlayerViewModel>().currentSongId.value != -1
                // remember is keyed on signIn, so a new state object is made each time the route
                // crosses into or out of the sign-in routes, and any change MainBottomNavigation
                // makes to it lasts only until then.
                val navBarVisible = remember(signIn) { mutableStateOf(!signIn) }
                // Keyed on both flags: for example on a library route with no song this starts
                // false, and once a song loads (songLoaded true) a fresh state starting true
                // replaces it.
                val miniPlayerVisible = remember(signIn, songLoaded) { mutableStateOf(!signIn && songLoaded) }
                // The scaffold's padding is applied to the nav host's box so screens are not drawn
                // under the bottom bar.
                Scaffold(bottomBar = { MainBottomNavigation(controller, navBarVisible, miniPlayerVisible) }) { padding ->
                    Box(Modifier.padding(padding)) { MyNavHost(controller) }
                }
            }
        }
    }
}
