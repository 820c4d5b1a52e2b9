package by.calritra.spotishkafly.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import by.calritra.spotishkafly.data.api.context
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The app declares no ComponentActivity; the compose rule's host activity is registered before it starts. */
class ComposeHostActivity : ExternalResource() {
    override fun before() {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

internal fun ComposeContentTestRule.showsText(text: String): Boolean = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
