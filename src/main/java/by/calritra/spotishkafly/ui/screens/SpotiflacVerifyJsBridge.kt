package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.navigation.NavController

import noxid.fox.sckit.VMPPBridge

class SpotiflacVerifyJsBridge(
    private val context: Context,
    private val next: String,
    private val navController: NavController
) {
    @JavascriptInterface
    fun log(msg: String) {
        Log.d(VMPPBridge.decryptString(28624), msg)
    }

    /**
     * Page JavaScript calls this on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun onSession(json: String) {
        VMPPBridge.invoke(892, arrayOf(this, json))
    }
}
