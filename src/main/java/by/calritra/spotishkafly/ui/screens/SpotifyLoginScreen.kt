package by.calritra.spotishkafly.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.SpotifyTokenProvider
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Spotify's sign-in page (system property spotify.login.url); a signed-in visit leaves the sp_dc cookie. */
internal val spotifyLoginUrl: String
    get() = System.getProperty("spotify.login.url", "https://accounts.spotify.com/login")

/**
 * Keeps spDc as the session only when the token service accepts it; a blank or refused value
 * leaves nobody signed in.
 */
internal suspend fun acceptSpDc(context: Context, spDc: String): Boolean {
    if (spDc.isBlank()) return false
    SpotifySession.setSpDc(context, spDc.trim())
    if (SpotifyTokenProvider.ensureToken(context)) return true
    SpotifySession.setSpDc(context, "")
    return false
}

/** The sign-in screens leave the back stack once signed in; called on the main thread, as navigation needs. */
internal fun NavController.goHomeSignedIn() {
    navigate(Routes.Home.route) { popUpTo(graph.id) { inclusive = true } }
}

/** The sp_dc value of a Cookie header ("a=1; sp_dc=..."), or blank. */
internal fun spDcOf(cookieHeader: String?): String =
    cookieHeader.orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("sp_dc=") }?.removePrefix("sp_dc=").orEmpty()

/**
 * The web sign-in: Spotify's page in a WebView. Each loaded page is checked for the sp_dc cookie;
 * once the token service accepts it the app goes Home.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SpotifyLoginScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connecting = stringResource(R.string.login_connecting)
    val signingIn = stringResource(R.string.login_signing_in)
    val cookieError = stringResource(R.string.login_error_cookie)
    var status by remember { mutableStateOf(connecting) }
    // Set while a found cookie is being checked, so a page loading meanwhile does not check it twice.
    var checking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        Text(
            stringResource(R.string.login_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp)
        )
        Text(status, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp),
            factory = { viewContext ->
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(viewContext).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            val spDc = spDcOf(CookieManager.getInstance().getCookie(url))
                            // No cookie yet: the page is still asking for the sign-in.
                            if (spDc.isBlank() || checking) return
                            checking = true
                            status = signingIn
                            scope.launch(Dispatchers.Main) {
                                if (acceptSpDc(context, spDc)) {
                                    navController.goHomeSignedIn()
                                } else {
                                    status = cookieError
                                    checking = false
                                }
                            }
                        }
                    }
                    loadUrl(spotifyLoginUrl)
                }
            }
        )
        Text(
            stringResource(R.string.login_alternative_title), color = Color.Gray, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            TextButton(onClick = { navController.navigate(Routes.LoginOld.route) }) {
                Text(stringResource(R.string.login_old_method), color = Color.White)
            }
            TextButton(onClick = { navController.navigate(Routes.LoginCustom.route) }) {
                Text(stringResource(R.string.custom_login_title), color = Color.White)
            }
        }
    }
}
