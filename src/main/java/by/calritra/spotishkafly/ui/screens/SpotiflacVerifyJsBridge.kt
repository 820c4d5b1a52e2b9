package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.navigation.NavController

import by.calritra.spotishkafly.data.preferences.SpotiflacSession
import by.calritra.spotishkafly.data.preferences.SpotiflacSessionPref

import noxid.fox.sckit.VMPPBridge

import org.json.JSONObject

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
     * Page JavaScript calls this on a WebView background thread, not the main thread: the session is
     * stored here, and the navigation is posted to the main thread.
     */
    @JavascriptInterface
    fun onSession(json: String) {
        val session = JSONObject(json)
        SpotiflacSessionPref.save(
            context,
            SpotiflacSession(session.getString("sessionId"), session.getString("sessionSecret"), session.getString("installId"), session.getString("expiresAt"))
        )
        Handler(Looper.getMainLooper()).post {
            if (next.isBlank()) navController.popBackStack() else navController.navigate(next)
        }
    }
}
