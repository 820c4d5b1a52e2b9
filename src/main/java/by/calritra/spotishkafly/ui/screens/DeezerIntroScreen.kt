/*
 * A stateless column of localized texts from resources and two navigation actions. It uses no view
 * model and stores nothing.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.theme.AppPalette

/**
 * What a Deezer sign-in gives (lossless streams), with the way to sign in or to skip it. Signing in
 * replaces this screen with the sign-in screen, which goes back to where this one was opened from.
 */
@Composable
fun DeezerIntroScreen(navController: NavController) {
    // The background comes before statusBarsPadding, so it still fills under the status bar. The
    // content is inset by the status bar first and then by the 24dp margin.
    Column(
        Modifier.fillMaxSize().background(AppBackground).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(stringResource(R.string.settings_deezer), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.settings_deezer_most_reliable_lossless_flac), color = Color.White, fontSize = 16.sp)
        Text(stringResource(R.string.deezer_lossless_description), color = Color.Gray, fontSize = 14.sp)
        Text(stringResource(R.string.deezer_lossless_recommendation), color = Color.Gray, fontSize = 14.sp)
        // popUpTo with inclusive = true removes DeezerIntro itself, plus anything above it, before
        // DeezerLogin is pushed. Because of this, back from the login screen lands below the intro
        // rather than on it.
        Button(
            onClick = {
                navController.navigate(Routes.DeezerLogin.route) { popUpTo(Routes.DeezerIntro.route) { inclusive = true } }
            },
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette),
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.deezer_login_now)) }
        // Skip only pops this screen. Nothing is recorded here, so choosing it leaves no trace
        // that the intro was declined.
        TextButton(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.update_skip), color = Color.White)
        }
    }
}
