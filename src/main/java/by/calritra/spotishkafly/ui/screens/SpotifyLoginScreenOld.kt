/*
 * Signs in with a username and password by posting them straight to the sign-in URL and reading
 * the sp_dc cookie from the answer's headers. postLoginForm does the network call on the IO
 * dispatcher and reports three outcomes: null when the request failed, blank when no sp_dc came
 * back, or the cookie value. The screen turns these into an error status, or hands a cookie to
 * acceptSpDc and goes Home if the token service accepts it. busy keeps the button disabled while
 * one attempt runs.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Posts the sign-in form and returns the sp_dc cookie the answer sets: blank when it sets none,
 * null when the service can't be reached.
 */
internal suspend fun postLoginForm(username: String, password: String): String? = withContext(Dispatchers.IO) {
    // Any exception, such as a bad URL or a network or I/O error, becomes null through getOrNull,
    // and the screen shows that as the general error.
    runCatching {
        val connection = URL(spotifyLoginUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so the Set-Cookie headers read below belong to this
            // first answer and are not lost to a redirect target.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Both fields are URL-encoded, so a password such as a&b is sent as a%26b and cannot
            // split into an extra form field.
            val body = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading the code waits for the answer to arrive; the value itself is unused, and
            // only the headers below matter.
            connection.responseCode
            // Header names are matched ignoring case. One Set-Cookie header can hold several
            // cookies, and the first one named sp_dc wins; if none matches, the result is blank.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                .flatMap { HttpCookie.parse(it) }.firstOrNull { it.name == "sp_dc" }?.value.orEmpty()
        } finally {
            // Runs even when reading the answer throws, before runCatching turns that into null.
            connection.disconnect()
        }
    }.getOrNull()
}

/** The older sign-in: the account's email or username and password in the app's own form. */
@Composable
fun SpotifyLoginScreenOld(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val signingIn = stringResource(R.string.spotify_login_status_signing_in)
    val cookieError = stringResource(R.string.spotify_login_error_cookie)
    val generalError = stringResource(R.string.spotify_login_error_general)

    Column(
        Modifier.fillMaxSize().background(AppBackground).padding(24.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.spotify_login_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            username, { username = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.spotify_login_email_hint)) }
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.spotify_login_password_hint)) },
            visualTransformation = PasswordVisualTransformation()
        )
        Button(
            enabled = !busy,
            onClick = {
                busy = true
                status = signingIn
                scope.launch(Dispatchers.Main) {
                    // Only the username is trimmed; the password is sent exactly as typed.
                    val spDc = postLoginForm(username.trim(), password)
                    when {
                        spDc == null -> status = generalError
                        // Refused: the answer carried no cookie.
                        spDc.isBlank() -> status = cookieError
                        // A cookie the token service refuses has already been cleared from the
                        // session by acceptSpDc, so nobody is left signed in.
                        acceptSpDc(context, spDc) -> navController.goHomeSignedIn()
                        else -> status = generalError
                    }
                    // Reset on every branch so the form can be retried.
                    busy = false
                }
            }
        ) { Text(stringResource(R.string.spotify_login_button)) }
        if (status.isNotEmpty()) Text(status, color = Color.Gray, fontSize = 13.sp)
        TextButton(onClick = { navController.navigate(Routes.Login.route) }) {
            Text(stringResource(R.string.login_new_method), color = Color.White)
        }
    }
}
