package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/**
 * Composes a screen the way its NavHost entry would, with [viewModels] as the ones Hilt hands out
 * (no Hilt activity under test). [routes] are the destinations the screen may navigate to; the
 * controller is returned through [onController].
 */
internal fun ComposeContentTestRule.setScreen(
    vararg viewModels: ViewModel,
    routes: List<String> = emptyList(),
    onController: (NavHostController) -> Unit = {},
    screen: @Composable (NavHostController) -> Unit,
) {
    val owner = viewModelOwner(*viewModels)
    setContent {
        val navController = rememberNavController()
        onController(navController)
        NavHost(navController, startDestination = "screen") {
            composable("screen") {}
            for (route in routes) composable(route) {}
        }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { screen(navController) }
    }
}

/** A store owner holding [viewModels], as the ones hiltViewModel() hands out (no Hilt activity under test). */
internal fun viewModelOwner(vararg viewModels: ViewModel): ViewModelStoreOwner {
    val owner = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }
    for (viewModel in viewModels) {
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModel as T
        }
        ViewModelProvider(owner.viewModelStore, factory)[viewModel.javaClass]
    }
    return owner
}

/** Waits (the stand-in answers on other threads) until [text] shows. */
internal fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
