/*
 * Signs a user in to Deezer by posting a login form and keeps the arl cookie from the reply.
 * deezerSignIn does the blocking HTTP exchange on the IO dispatcher and wraps every outcome in a
 * Result. DeezerLoginScreen launches it from the button and maps a null cookie to its own error
 * and a failure to the formatted message. A found arl is saved through DeezerSession.setArl before
 * navigating. The signingIn flag disables the button while a request is running.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import by.calritra.spotishkafly.data.api.DeezerSession
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette

import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Deezer's sign-in; a stand-in on this machine in tests. */
private val deezerLoginUrl: String
    get() = System.getProperty("deezer.login.url", "https://www.deezer.com/login")

/** The arl session cookie of a signed-in account; fails with the service's message when it is refused. */
private suspend fun deezerSignIn(mail: String, password: String): Result<String?> = withContext(Dispatchers.IO) {
    // Any exception, including the error() below and I/O failures, becomes Result.failure. A 200
    // reply yields success(null) when the first cookie named arl is missing or blank; for example,
    // Set-Cookie "arl=; Path=/" gives null.
    runCatching {
        // The URL property is read on each call, so every sign-in opens a fresh connection to the
        // current value.
        val connection = URL(deezerLoginUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // A redirect reply such as 302 is not followed; its code is not 200, so it ends in the
            // error branch below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use {
                // Both fields are URL-encoded, so an & or = in the mail or password can't split
                // the form. Kotlin's toByteArray writes UTF-8 by default.
                it.write("mail=${URLEncoder.encode(mail, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
            }
            // Any code other than 200 fails, including other 2xx codes. The message is the error
            // body when the server sends one, otherwise the status line's reason text.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error(connection.errorStream?.bufferedReader()?.use { it.readText() } ?: connection.responseMessage)
            }
            // Header names are case-insensitive.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten().flatMap { HttpCookie.parse(it) }
                .firstOrNull { it.name == "arl" }?.value?.takeIf { it.isNotBlank() }
        } finally {
            // Runs on success and on every failure path, releasing the connection.
            connection.disconnect()
        }
    }
}

/**
 * Signs in to Deezer and keeps the session for the Deezer provider, then goes to nextRoute, or back
 * when it is blank.
 */
@Composable
fun DeezerLoginScreen(navController: NavController, nextRoute: String) {
    // Captured for DeezerSession.setArl, which runs after the coroutine resumes.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Plain remember, so typed mail and password are lost if the activity is recreated.
    var mail by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // stringResource is composable, so both texts are resolved here rather than inside the click
    // handler or coroutine.
    val failedTemplate = stringResource(R.string.login_failed_template)
    val cookieError = stringResource(R.string.login_error_cookie)

    Column(
        Modifier.fillMaxSize().background(AppBackground).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = { navController.popBackStack() }) { Text(stringResource(R.string.settings_back), color = Color.White) }
        Text(stringResource(R.string.settings_login_to_deezer), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = mail, onValueChange = { mail = it }, singleLine = true,
            label = { Text(stringResource(R.string.email_or_username_label)) }, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true,
            label = { Text(stringResource(R.string.password_label)) },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        // The button is enabled only with a non-blank mail, a non-empty password and no request in
        // flight; a password of spaces still enables it. Clearing error before launching hides the
        // previous message during the new attempt.
        Button(
            onClick = {
                signingIn = true
                error = null
                scope.launch {
                    // The mail is trimmed but the password is sent exactly as typed.
                    deezerSignIn(mail.trim(), password).fold(
                        onSuccess = { arl ->
                            if (arl == null) {
                                // A 200 reply without a usable arl counts as a failed sign-in with
                                // its own message, and nothing is stored.
                                error = cookieError
                            } else {
                                // The session is stored before navigating, so the next screen
                                // already finds it.
                                DeezerSession.setArl(context, arl)
                                if (nextRoute.isBlank()) {
                                    navController.popBackStack()
                                } else {
                                    // Popping the current destination inclusively removes this
                                    // login screen, so back from nextRoute does not return here.
                                    // With no current destination, nextRoute is pushed without a
                                    // pop.
                                    navController.navigate(nextRoute) { navController.currentDestination?.let { popUpTo(it.id) { inclusive = true } } }
                                }
                            }
                        },
                        onFailure = { error = failedTemplate.format(it.message) }
                    )
                    // Reached after both the success and the failure branch, so the button becomes
                    // usable again.
                    signingIn = false
                }
            },
            enabled = !signingIn && mail.isNotBlank() && password.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette),
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(if (signingIn) R.string.login_signing_in else R.string.log_in_button_text)) }
        // The message stays until the next tap clears it.
        error?.let { Text(it, color = Color(0xFFE57373), fontSize = 14.sp) }
    }
}
