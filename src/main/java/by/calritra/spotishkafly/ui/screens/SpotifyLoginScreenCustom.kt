/*
 * Signs in with an sp_dc cookie value that the user types or pastes, with no web page or form
 * involved. The button hands the text to acceptSpDc, which keeps it as the session only if the
 * token service accepts it. On success goHomeSignedIn drops the sign-in screens from the back
 * stack; otherwise the error string shows. The busy flag disables the button from the press until
 * the check ends, so one press runs one check.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The custom sign-in: the sp_dc cookie value is entered by hand. */
@Composable
fun SpotifyLoginScreenCustom(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as typed; acceptSpDc trims it, and refuses a blank value without touching the session,
    // which shows the error here.
    var spDc by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // True from the button press until acceptSpDc returns, and the button is disabled for that
    // whole time.
    var busy by remember { mutableStateOf(false) }
    val loading = stringResource(R.string.custom_login_loading)
    val error = stringResource(R.string.custom_login_error)

    Column(
        Modifier.fillMaxSize().background(AppBackground).padding(24.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.custom_login_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(spDc, { spDc = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("sp_dc") })
        Button(
            enabled = !busy,
            onClick = {
                busy = true
                status = loading
                scope.launch(Dispatchers.Main) {
                    // The launch stays on the main thread, which the navigation call needs.
                    if (acceptSpDc(context, spDc)) navController.goHomeSignedIn() else status = error
                    // Reset on both outcomes, so after an error the button can be pressed again.
                    busy = false
                }
            }
        ) { Text(stringResource(R.string.custom_login_button)) }
        // Empty until the first press, so no status line shows before then.
        if (status.isNotEmpty()) Text(status, color = Color.Gray, fontSize = 13.sp)
        Text(stringResource(R.string.custom_login_or), color = Color.Gray)
        TextButton(onClick = { navController.navigate(Routes.Login.route) }) {
            Text(stringResource(R.string.custom_login_use_web), color = Color.White)
        }
    }
}
