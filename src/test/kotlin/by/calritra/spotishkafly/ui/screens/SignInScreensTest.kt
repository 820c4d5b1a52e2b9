package by.calritra.spotishkafly.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.DeezerSession
import by.calritra.spotishkafly.data.api.setProperties
import by.calritra.spotishkafly.data.preferences.SpotiflacSession
import by.calritra.spotishkafly.data.preferences.SpotiflacSessionPref
import by.calritra.spotishkafly.ui.navigation.Routes
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.deezer.DeezerStandIn
import stubs.spotiflac.SpotiflacVerifyStandIn
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    /**
     * Order 0 puts this rule outside the compose rule, so it applies before the activity is
     * launched.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val deezer = DeezerStandIn()
    private val spotiflac = SpotiflacVerifyStandIn()
    /**
     * Assigned inside show's composition; reading it before show has run throws.
     */
    private lateinit var navController: NavHostController

    /**
     * Both servers start during construction. JUnit builds a new instance per test, so every test
     * gets fresh servers and its own restore function from setProperties.
     */
    private val restore = setProperties(mapOf("deezer.login.url" to deezer.start(), "spotiflac.verify.url" to spotiflac.start()))

    @After
    fun stop() {
        deezer.stop()
        spotiflac.stop()
        restore()
    }

    private fun text(id: Int) = context.getString(id)

    private fun show(start: String) = compose.setContent {
        navController = rememberNavController()
        NavHost(navController, start) {
            // Settings is wrapped in PowerServiceHost, as in SettingsScreenTest, because the
            // screen looks up that service.
            composable("settings") { PowerServiceHost { SettingsScreen(navController) } }
            composable(Routes.DeezerIntro.route) { DeezerIntroScreen(navController) }
            composable(Routes.DeezerLogin.route) { DeezerLoginScreen(navController, "") }
            // The route takes an optional `next` argument, so SpotiflacVerify matches whether or
            // not a next destination is given.
            composable(Routes.SpotiflacVerify.route + "?next={next}") { SpotiflacVerifyScreen(navController) }
        }
    }

    private fun signIn(password: String) {
        compose.onNodeWithText(text(R.string.email_or_username_label)).performTextInput(DeezerStandIn.KNOWN_MAIL)
        compose.onNodeWithText(text(R.string.password_label)).performTextInput(password)
        compose.onNodeWithText(text(R.string.log_in_button_text)).performClick()
    }

    @Test
    fun deezerSignInFromSettingsIsKept() {
        show("settings")
        // The not-connected row leads to the intro screen, and its button opens the login form.
        compose.onNodeWithText(text(R.string.settings_deezer_not_connected)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.deezer_login_now)).performClick()
        signIn(DeezerStandIn.KNOWN_PASSWORD)
        // A successful sign-in navigates back to settings on the main thread, so the wait idles
        // that looper.
        compose.waitForMain { navController.currentDestination?.route == "settings" }
        assertEquals("standin-arl", DeezerSession.arl(context))
        compose.onNodeWithText(text(R.string.settings_deezer_connected)).assertExists()
    }

    @Test
    fun refusedDeezerSignInShowsTheError() {
        show(Routes.DeezerLogin.route)
        signIn("wrong")
        // The shown error is the app's template filled with the server's refusal message.
        val error = text(R.string.login_failed_template).format("Wrong email or password")
        compose.waitForMain { compose.onAllNodes(hasText(error)).fetchSemanticsNodes().isNotEmpty() }
        // Nothing is stored and the screen stays on the login route.
        assertEquals("", DeezerSession.arl(context))
        assertEquals(Routes.DeezerLogin.route, navController.currentDestination?.route)
    }

    @Test
    fun spotiflacVerificationFromSettingsIsStoredAndShown() {
        show("settings")
        compose.onNodeWithText(text(R.string.spotiflac_not_verified)).performScrollTo().performClick()
        compose.waitForIdle()
        // Walks the view tree one level at a time: each step replaces every ViewGroup with its
        // children, and an empty level ends the sequence by yielding null. single() then requires
        // exactly one WebView.
        val webView = generateSequence(listOf(compose.activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().single()
        val page = shadowOf(webView)
        // The page loaded is the one the verify URL property names.
        assertEquals(System.getProperty("spotiflac.verify.url"), page.lastLoadedUrl)

        // What the page's button does: ask the page's server for a session and hand it to the bridge.
        val connection = URL(page.lastLoadedUrl.replace("/verify", "/session")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        val json = connection.inputStream.bufferedReader().readText()
        (page.getJavascriptInterface("Android") as SpotiflacVerifyJsBridge).onSession(json)
        // Handing the session to the bridge returns the app to settings.
        compose.waitForMain { navController.currentDestination?.route == "settings" }
        // The stored session must carry the four server fields in this order.
        val sent = JSONObject(json)
        assertEquals(
            SpotiflacSession(sent.getString("sessionId"), sent.getString("sessionSecret"), sent.getString("installId"), sent.getString("expiresAt")),
            SpotiflacSessionPref.get(context)
        )
        // The settings row now reads as verified.
        compose.onNodeWithText(text(R.string.spotiflac_verified)).assertExists()
    }
}
