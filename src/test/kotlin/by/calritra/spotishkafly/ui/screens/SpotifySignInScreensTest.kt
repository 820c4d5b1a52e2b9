/*
 * Tests three Spotify sign-in screens against WithSpotifyStandIn: the custom sp_dc entry, the
 * older email and password form, and the web sign-in. Each screen is composed through setScreen
 * with the Home and Login routes registered, and navController is captured through onController.
 * Before each test the stored sp_dc is set to empty, so awaitHome proves success by seeing both
 * the Home route and KNOWN_SP_DC stored.
 */
package by.calritra.spotishkafly.ui.screens

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.allViews
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.ui.navigation.Routes
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three sign-ins against the stand-in's token service and sign-in form. */
@RunWith(RobolectricTestRunner::class)
class SpotifySignInScreensTest : WithSpotifyStandIn() {

    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController

    @Before
    fun signOut() = SpotifySession.setSpDc(context, "")

    /**
     * Home and Login are registered as routes so the screens can navigate to them; NavController
     * rejects routes missing from the graph.
     */
    private fun show(screen: @Composable (NavController) -> Unit) =
        compose.setScreen(routes = listOf(Routes.Home.route, Routes.Login.route), onController = { navController = it }) { screen(it) }

    private fun awaitHome() {
        // Idling runs the main looper, where the sign-in navigates.
        compose.waitUntil(10_000) { compose.waitForIdle(); navController.currentDestination?.route == Routes.Home.route }
        // Reaching Home is not enough: the known cookie must also have been saved.
        assertEquals(KNOWN_SP_DC, SpotifySession.spDc(context))
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Requiring a click action picks the button over other nodes with the same text.
     */
    private fun clickButton(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performClick()

    @Test
    fun customSignInWithTheKnownCookieGoesHome() {
        show { SpotifyLoginScreenCustom(it) }
        // The field is found by its "sp_dc" label.
        compose.onNodeWithText("sp_dc").performTextInput(KNOWN_SP_DC)
        clickButton(R.string.custom_login_button)
        awaitHome()
    }

    @Test
    fun refusedCookieShowsTheErrorAndStays() {
        show { SpotifyLoginScreenCustom(it) }
        compose.onNodeWithText("sp_dc").performTextInput("not-a-session")
        clickButton(R.string.custom_login_button)
        compose.waitForText(text(R.string.custom_login_error))
        // "screen" is setScreen's start destination, so no navigation took place.
        assertEquals("screen", navController.currentDestination?.route)
        assertEquals("", SpotifySession.spDc(context))
    }

    @Test
    fun olderFormRefusesAWrongPasswordThenSignsTheAccountIn() {
        show { SpotifyLoginScreenOld(it) }
        compose.onNodeWithText(text(R.string.spotify_login_email_hint)).performTextInput("listener@standin.test")
        compose.onNodeWithText(text(R.string.spotify_login_password_hint)).performTextInput("wrong")
        clickButton(R.string.spotify_login_button)
        // The wrong password leaves the form open with the cookie error.
        compose.waitForText(text(R.string.spotify_login_error_cookie))
        // Replacing rather than appending swaps "wrong" for the right password before retrying.
        compose.onNodeWithText(text(R.string.spotify_login_password_hint)).performTextReplacement("standin-password")
        clickButton(R.string.spotify_login_button)
        awaitHome()
    }

    @Test
    fun webSignInReadsTheCookieThePageLeft() {
        show { SpotifyLoginScreen(it) }
        compose.waitForIdle()
        // allViews walks the whole decor view tree; exactly one WebView must be present.
        val webView = compose.activity.window.decorView.allViews.filterIsInstance<WebView>().single()
        val url = System.getProperty("spotify.login.url")
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        compose.runOnUiThread {
            // A page without the cookie keeps the screen; the signed-in page's cookie is checked.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            CookieManager.getInstance().setCookie(url, "sp_dc=$KNOWN_SP_DC")
            // The second page-finished call runs after the cookie is set, so only this call can
            // find the cookie.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
        }
        awaitHome()
    }
}
