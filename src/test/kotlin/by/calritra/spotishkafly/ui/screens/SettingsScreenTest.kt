/*
 * Exercises the settings screen end to end under Robolectric: stream quality, backup and restore
 * through a document picker, the session reset, provider order and provider status. The screen
 * runs inside the compose rule's activity and inside PowerServiceHost, which remaps one
 * service-name lookup on the composition's context. Results from background work are posted to the
 * main looper, so waitForMain idles that looper while it polls, and toasts are read through
 * ShadowToast. Pickers are answered by feeding a result back through the shadow activity. Backup
 * folders are served by FolderDocumentsProvider over a temporary folder.
 */
package by.calritra.spotishkafly.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.api.setProperties
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import by.calritra.spotishkafly.data.preferences.AudioProviderPref
import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.getWifiQuality
import by.calritra.spotishkafly.data.preferences.setWifiQuality
import by.calritra.spotishkafly.providers.AudioProviders
import by.calritra.spotishkafly.util.FolderDocumentsProvider
import com.obdenix.innertube.YouTube
import com.obdenix.spotify.SpotiFlac
import kotlinx.coroutines.runBlocking
import noxid.fox.sckit.VMPPBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.providers.ProvidersStandIn
import java.io.File

/** The power service's name is a hidden string; the context here answers it with the power service. */
@Composable
fun PowerServiceHost(content: @Composable () -> Unit) {
    // The wrapper is remembered per base context, so recompositions reuse one instance instead of
    // building a new context each time.
    val base = LocalContext.current
    val context = remember(base) {
        object : ContextWrapper(base) {
            /**
             * Only the one matching name is swapped for Context.POWER_SERVICE; every other name is
             * passed to the base unchanged.
             */
            override fun getSystemService(name: String): Any? =
                super.getSystemService(if (name == VMPPBridge.decryptString(3681)) Context.POWER_SERVICE else name)
        }
    }
    // Everything inside `content` that reads LocalContext gets the wrapper instead of the
    // activity's context.
    CompositionLocalProvider(LocalContext provides context, content = content)
}

/** Waits for [condition], running what background work posts to the main thread meanwhile. */
fun ComposeTestRule.waitForMain(condition: () -> Boolean) = waitUntil(5000) {
    // Idling the shadow main looper runs the tasks that background work posted to it. Without
    // this, those tasks would stay queued and the condition could time out after 5000 ms.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : WithSpotifyStandIn() {
    /**
     * JUnit applies lower orders first, so this rule is in place before the compose rule launches
     * its activity.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The folder is deleted after each test, so every test starts with empty backup folders and
     * new files.
     */
    @get:Rule(order = 2) val temp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Labels are taken from the app's string resources, so lookups follow whatever text the screen
     * shows.
     */
    private fun text(id: Int) = context.getString(id)

    /**
     * A one-destination NavHost gives SettingsScreen a real NavController without the app's full
     * graph.
     */
    private fun show() = compose.setContent {
        val navController = rememberNavController()
        PowerServiceHost { NavHost(navController, "settings") { composable("settings") { SettingsScreen(navController) } } }
    }

    /**
     * Scrolling first brings rows below the fold into view before clicking. `index` picks one node
     * when several show the same label.
     */
    private fun click(label: String, index: Int = 0) = compose.onAllNodesWithText(label)[index].performScrollTo().performClick()

    /** Answers the picker the screen just opened with [uri]. */
    private fun pick(uri: Uri) {
        // Must be called right after the click that opens a picker. It answers the most recent
        // activity started for result with RESULT_OK and `uri` as the intent data.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Runs [block] with the providers' stand-in as their services. */
    private fun withProviders(block: (ProvidersStandIn) -> Unit) {
        val standIn = ProvidersStandIn()
        standIn.start()
        val restore = setProperties(standIn.settings())
        try {
            block(standIn)
        } finally {
            standIn.stop()
            restore()
        }
    }

    /**
     * Only the latest toast is checked, and only by prefix, because messages such as the backup
     * one end in a generated file name.
     */
    private fun waitForToast(prefix: String) = compose.waitForMain { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    private fun chooseBackupFolder(): File {
        // The root is set before the provider is registered under AUTHORITY, so resolver calls on
        // treeUri land in this temporary folder.
        FolderDocumentsProvider.root = temp.newFolder("Backups")
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        return FolderDocumentsProvider.root
    }

    @Test
    fun settingSurvivesBackupAndRestoreFromTheScreen() {
        val folder = chooseBackupFolder()
        // The folder is stored directly, skipping the picker, so this test covers only quality,
        // backup and restore.
        BackupPref.setDirectoryUri(context, FolderDocumentsProvider.treeUri.toString())
        show()
        click(text(R.string.quality_lossless_label))
        assertEquals(StreamQuality.LOSSLESS, getWifiQuality(context))

        click(text(R.string.settings_back_up_now))
        waitForToast("Backup saved as")
        // single() also asserts that the manual backup wrote exactly one file.
        val backup = folder.listFiles()!!.single()

        click(text(R.string.quality_low_label))
        assertEquals(StreamQuality.LOW, getWifiQuality(context))
        // Quality is changed to LOW after the backup, so LOSSLESS coming back can only come from
        // the restore.
        click(text(R.string.settings_restore_from_file))
        pick(Uri.fromFile(backup))
        waitForToast("Restored")
        assertEquals(StreamQuality.LOSSLESS, getWifiQuality(context))
        compose.onNodeWithText(text(R.string.quality_lossless_detail)).assertExists()
    }

    @Test
    fun restoreOfAnInvalidFileChangesNothing() {
        // LOW is set beforehand so the test can tell whether the failed restore touched the
        // settings.
        setWifiQuality(context, StreamQuality.LOW)
        show()
        click(text(R.string.settings_restore_from_file))
        // The file is valid JSON but belongs to another app; the failure toast compared next is
        // the same message BackupHelperTest expects for a foreign backup.
        pick(Uri.fromFile(temp.newFile("other.json").apply { writeText("""{"app":"other"}""") }))
        waitForToast(VMPPBridge.decryptString(29060))
        assertEquals(StreamQuality.LOW, getWifiQuality(context))
        // The LOW detail text still shows, so the screen's state was not reloaded from the
        // rejected file either.
        compose.onNodeWithText(text(R.string.quality_low_detail)).assertExists()
    }

    @Test
    fun chosenFolderIsKeptShownAndBackedUpTo() {
        val folder = chooseBackupFolder()
        // Auto backup is enabled first, so choosing the folder also writes the auto backup file
        // checked at the end.
        BackupPref.setAutoBackupEnabled(context, true)
        show()
        click(text(R.string.settings_tap_to_choose_folder_backup))
        pick(FolderDocumentsProvider.treeUri)
        waitForToast(text(R.string.settings_backup_folder_set_auto))
        assertEquals(FolderDocumentsProvider.treeUri.toString(), BackupPref.getDirectoryUri(context))
        // The displayed folder name comes from the temporary folder's own name.
        compose.onNodeWithText("Backups").assertExists()
        // Exactly one file exists afterwards: the auto backup, under the same name
        // BackupHelperTest reads as the auto file.
        assertEquals(listOf(VMPPBridge.decryptString(28962)), folder.list()!!.toList())
    }

    @Test
    fun sessionResetClearsTheStreamCacheAndYouTubeSession() {
        // 4096 bytes of counting values give the player's cache one file to store.
        val song = temp.newFile("song.flac").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        SongPlayer.cacheIntro(Uri.fromFile(song).toString(), context)
        // The lambda recounts on every call, so the same check works before and after the reset.
        // It counts `.exo` span files under cacheDir/media.
        val cachedSpans = { File(context.cacheDir, "media").walk().count { it.name.endsWith(".exo") } }
        assertEquals(1, cachedSpans())
        // Old values are planted so the test can see the reset clear the cookie and replace the
        // visitor id.
        YouTube.visitorData = "old-visitor"
        YouTube.cookie = "old-cookie"
        show()
        click(text(R.string.settings_reset_youtube_bot_session))
        waitForToast(text(R.string.settings_youtube_session_stream_caches_reset))
        assertEquals(0, cachedSpans())
        // The cookie is already cleared when the toast appears, while the visitor id arrives later
        // and is polled below.
        assertNull(YouTube.cookie)
        // A fresh visitor id comes from the YouTube stand-in.
        compose.waitForMain { YouTube.visitorData.let { it != null && it != "old-visitor" } }
    }

    @Test
    fun movedProviderIsStoredAndAskedFirst() = withProviders {
        show()
        // The third in the default order, TIDAL, goes above Qobuz.
        compose.onAllNodesWithContentDescription(text(R.string.settings_move_up))[2].performScrollTo().performClick()
        // After one move, TIDAL sits at index 1 of the stored order.
        assertEquals(AudioProviderOrderItem.TIDAL, AudioProviderPref.getOrder(context)[1])
        val url = runBlocking { AudioProviders.resolve(context, "spotify:track:7", "The Lanterns Midnight Harbor", true) {} }
        assertTrue(url!!.endsWith("/audio/tidal-203.flac"))
    }

    @Test
    fun providerStatusSummaryCountsTheOneDownAndChecksAgain() = withProviders { standIn ->
        standIn.statusCodes["tidal"] = 503
        // Clearing the cache forces a live check, so statuses stored by earlier tests cannot
        // decide the result.
        SpotiFlac.clearStatusCache()
        show()
        val inspect = text(R.string.settings_online_tap_to_inspect)
        // "3/4" means three of the four providers answered as online.
        compose.waitForMain { compose.onAllNodesWithText("3/4 $inspect").fetchSemanticsNodes().isNotEmpty() }
        click("3/4 $inspect")
        // The dialog opens once the check has come back.
        compose.waitForMain { compose.onAllNodesWithText("tidal: ${text(R.string.settings_offline)}").fetchSemanticsNodes().isNotEmpty() }

        // Checking again asks the services anew, not the statuses kept from the first check.
        standIn.statusCodes.remove("tidal")
        compose.onNodeWithText(text(R.string.settings_refresh)).performClick()
        // With tidal's 503 removed, a real recheck yields "4/4". Statuses reused from the first
        // check would still read "3/4".
        compose.waitForMain { compose.onAllNodesWithText("4/4 $inspect").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForMain { compose.onAllNodesWithText("tidal: ${text(R.string.settings_online)}").fetchSemanticsNodes().isNotEmpty() }
    }
}
