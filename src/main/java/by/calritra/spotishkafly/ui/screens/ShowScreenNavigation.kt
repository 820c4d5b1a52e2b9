package by.calritra.spotishkafly.ui.screens

import androidx.navigation.NavController

import kotlin.jvm.functions.Function2

import noxid.fox.sckit.VMPPBridge

class ShowScreenNavigation(
    val navController: NavController,
    val stringArg1: String,
    val stringArg2: String,
    val intArg1: Int,
    val intArg2: Int
) : Function2<Any?, Any?, Any?> {
    // The lambda body is executed through the native bridge.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // This instance is passed along with both arguments, so the captured controller and values
        // travel with them.
        return VMPPBridge.invoke(877, arrayOf(this, p1, p2))
    }
}
