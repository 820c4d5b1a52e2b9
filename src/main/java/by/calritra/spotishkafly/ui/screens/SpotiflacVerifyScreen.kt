/*
 * Shows a black full-screen page that loads a verification site in a WebView, under a 40 dp
 * header. The page script calls SpotiflacVerifyJsBridge as "Android"; its onSession saves the
 * session, then navigates to nextRoute, or pops back when nextRoute is blank.
 */
package by.calritra.spotishkafly.ui.screens

import android.webkit.WebView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

import noxid.fox.sckit.VMPPBridge

/**
 * An empty nextRoute makes the bridge pop the back stack after the session arrives.
 */
@Composable
fun SpotiflacVerifyScreen(navController: NavController, nextRoute: String = "") {
    val context = LocalContext.current
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The verification page runs in a WebView whose JavaScript hands the session to the
        // bridge. The factory runs once, not on recomposition.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The page can only reach the bridge with JavaScript on.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The script calls Android.onSession(json); the JSON must hold sessionId,
                    // sessionSecret, installId and expiresAt, or getString throws.
                    addJavascriptInterface(SpotiflacVerifyJsBridge(context, nextRoute, navController), "Android")
                    // The interface is registered before loading, so the first page load can
                    // already use it.
                    loadUrl(spotiflacVerifyUrl)
                }
            },
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(top = 40.dp)
        )
        // The header's 40 dp height matches the WebView's top padding, so the two do not overlap.
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(40.dp).background(Color.Black),
            contentAlignment = Alignment.Center) {
            Text(VMPPBridge.decryptString(28736),
                color = Color(0xFF00C7B7), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** SpotiFLAC's verification page; a stand-in on this machine in tests. */
private val spotiflacVerifyUrl: String
    get() = System.getProperty("spotiflac.verify.url", "https://spotiflac.com/verify")

private val ENGINE_HTML: String = VMPPBridge.decryptString(28594)
