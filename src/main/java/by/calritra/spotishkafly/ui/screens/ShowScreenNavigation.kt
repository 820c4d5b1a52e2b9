package by.calritra.spotishkafly.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavController

import kotlin.jvm.functions.Function2

class ShowScreenNavigation(
    val navController: NavController,
    val stringArg1: String,
    val stringArg2: String,
    val intArg1: Int,
    val intArg2: Int
) : Function2<Any?, Any?, Any?> {
    // Composes ShowScreen again with the captured controller, show id and show name: p1 is the
    // Composer and intArg1 the changed flags (forced to run). Both strings are passed, so the
    // default mask intArg2 has nothing left to default.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val content: @Composable () -> Unit = { ShowScreen(navController, stringArg1, stringArg2) }
        @Suppress("UNCHECKED_CAST")
        (content as Function2<Composer, Int, Unit>).invoke(p1 as Composer, intArg1 or 1)
        return Unit
    }
}
