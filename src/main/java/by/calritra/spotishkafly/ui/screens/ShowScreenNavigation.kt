package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavController

import kotlin.jvm.functions.Function2

class ShowScreenNavigation(
    val navController: NavController,
    val showId: String,
    val showName: String,
    val changed: Int,
    val defaultMask: Int
) : Function2<Any?, Any?, Any?> {
    // Composes ShowScreen again with the captured controller, show id and show name: composer is
    // the Composer and changed holds the changed flags (forced to run). Both strings are passed, so
    // defaultMask has nothing left to default.
    override fun invoke(composer: Any?, force: Any?): Any? {
        val content: @Composable () -> Unit = { ShowScreen(navController, showId, showName) }
        @Suppress("UNCHECKED_CAST")
        (content as Function2<Composer, Int, Unit>).invoke(composer as Composer, changed or 1)
        return Unit
    }
}
