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
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import by.calritra.spotishkafly.ui.navigation.MainBottomNavigation
import by.calritra.spotishkafly.ui.navigation.MyNavHost
import by.calritra.spotishkafly.ui.screens.performAutoBackupTask
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per start, not on re-creation; performAutoBackup writes only with the switch on and a folder chosen.
        if (savedInstanceState == null) lifecycleScope.launch { performAutoBackupTask(applicationContext) }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = AppPalette, background = AppBackground, surface = AppBackground)) {
                val controller = rememberNavController()
                val navBarVisible = remember { mutableStateOf(true) }
                val miniPlayerVisible = remember { mutableStateOf(true) }
                Scaffold(bottomBar = { MainBottomNavigation(controller, navBarVisible, miniPlayerVisible) }) { padding ->
                    Box(Modifier.padding(padding)) { MyNavHost(controller) }
                }
            }
        }
    }
}
