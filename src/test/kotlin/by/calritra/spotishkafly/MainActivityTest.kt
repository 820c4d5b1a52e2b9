/*
 * Starts MainActivity through ActivityScenario under Robolectric with native graphics, with the
 * session value set first, and drives the Compose UI through the compose rule. Each test sets up
 * preferences or services, launches, waits with awaitText or waitUntil for the screen it expects,
 * and then asserts on nodes or on shared state such as SongPlayer and the backup folder. show is a
 * debugging aid that prints every text in the semantics tree and writes a PNG of the decor view.
 */
package by.calritra.spotishkafly

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.data
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.data.preferences.saveLastPlayback
import by.calritra.spotishkafly.data.preferences.saveLastQueue
import by.calritra.spotishkafly.data.preferences.setAutoPlayEnabled
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.screens.ReleaseSongPlayer
import by.calritra.spotishkafly.util.FolderDocumentsProvider
import java.io.File
import noxid.fox.sckit.VMPPBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/**
 * MainActivity started as a user starts it, against the stand-ins on this machine. Each start
 * prints the texts of the screen it reaches and saves a screenshot in target/screens/ (the
 * README's start command); -Dstart.tab=<tab label> then opens that tab as well.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : WithSpotifyStandIn() {

    /**
     * An empty compose rule, because ActivityScenario starts the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val release = ReleaseSongPlayer()

    /**
     * The session value is stored before the launch so the activity reads it when it starts.
     * Callers close the scenario with use.
     */
    private fun launch(spDc: String): ActivityScenario<MainActivity> {
        SpotifySession.setSpDc(context, spDc)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches any node whose text contains the given text and waits up to 15 seconds. On timeout,
     * waitUntil throws and the test fails.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Prints the texts on screen and saves its picture as target/screens/<name>.png. */
    private fun ActivityScenario<MainActivity>.show(name: String) {
        // Waiting for idle first makes the texts and the picture show a settled frame.
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        // Walks the tree depth first, adding a parent's texts before its children's.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps texts inside merged nodes, such as a button's label, as separate
        // nodes so each one is collected.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $name ==\n" + texts.joinToString("\n"))
        // mkdirs creates target/screens if it doesn't exist.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        // The drawing runs on the activity's thread, where the view can be touched.
        onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's current size, so the picture covers the whole
            // window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun startsOnLoginWithoutASession() {
        // An empty session value is what makes the app show the login screen here.
        launch("").use { scenario ->
            awaitText(context.getString(R.string.login_old_method))
            scenario.show("login")
            // Signed out: no tab bar (with the mini-player) to tap into the app.
            compose.onNodeWithText(context.getString(R.string.nav_home)).assertDoesNotExist()
        }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun startsOnHomeSignedInWithTheStandInsData() {
        // h2000dp makes the screen tall enough that both awaited texts are laid out without
        // scrolling.
        launch(KNOWN_SP_DC).use { scenario ->
            // Tall enough for the whole of Home: the top songs and the last section, the saved audiobooks.
            awaitText("Midnight Drive")
            awaitText("The Lighthouse Keeper")
            scenario.show("home")
            // Without the property, the test ends after the home screenshot.
            val tab = System.getProperty("start.tab") ?: return
            // Takes the first match, because the tab label may appear in more than one node.
            compose.onAllNodesWithText(tab)[0].performClick()
            scenario.show(tab.lowercase())
        }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun showsTheMiniPlayerOnceASongPlays() {
        launch(KNOWN_SP_DC).use {
            awaitText("Midnight Drive")
            // The mini-player's like button: none with no song loaded.
            val like = VMPPBridge.decryptString(28310)
            // Checked before the tap, so finding the button afterwards shows the tap caused it.
            compose.onNodeWithContentDescription(like).assertDoesNotExist()
            // Tapping the song's first occurrence starts playback, which brings up the
            // mini-player.
            compose.onAllNodesWithText("Midnight Drive")[0].performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(like).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun restoresTheLastSongAtItsPositionAndPlaysItWithAutoplay() {
        // Set before the Api call so the search runs with this session.
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
        // The first search result becomes both the saved playback and the whole saved queue.
        val song = Api(context).searchSongs("Midnight Drive").data().first()
        // 10_000 is the saved position in milliseconds, which the assertions below check against.
        saveLastPlayback(context, song, 10_000)
        saveLastQueue(context, listOf(song))
        setAutoPlayEnabled(context, true)
        // A player left by an earlier test class reads through that test's cache: the app starts without one.
        SongPlayer.player = null
        launch(KNOWN_SP_DC).use {
            awaitText(song.title)
            // Calling waitForIdle inside the condition lets the UI and the player advance between
            // checks, until the loaded query is the song's url.
            compose.waitUntil(15_000) { compose.waitForIdle(); SongPlayer.loadedQuery == song.url }
            val player = SongPlayer.player!!
            assertTrue(player.playWhenReady)
            // The restore point was recorded at the saved position and used once.
            assertEquals(10_000L, SongPlayer.restorePositionMs)
            assertNull(SongPlayer.restoreQuery)
            // The player has started at the saved 10_000 ms or later, not from the beginning.
            assertTrue(player.currentPosition >= 10_000)
            // Releasing and clearing the player keeps later tests from reusing it.
            player.release()
            SongPlayer.player = null
        }
    }

    @Test
    fun libraryOpensSettings() {
        launch(KNOWN_SP_DC).use { scenario ->
            // The power service's name is a hidden string (see PowerServiceHost): the activity answers it with the power service.
            scenario.onActivity {
                // Shadow.extract returns Robolectric's shadow of the base context, where the
                // service is registered before the activity looks it up.
                Shadow.extract<ShadowContextImpl>(it.baseContext).setSystemService(VMPPBridge.decryptString(3681), it.getSystemService(Context.POWER_SERVICE))
            }
            // The library tab appears only once the signed-in app has loaded.
            awaitText(context.getString(R.string.nav_library))
            compose.onAllNodesWithText(context.getString(R.string.nav_library))[0].performClick()
            compose.onNodeWithContentDescription(context.getString(R.string.library_account_settings)).performClick()
            awaitText(context.getString(R.string.settings_title))
        }
    }

    @Test
    fun startWritesTheAutomaticBackup() {
        // The backup folder lives under the cache directory, and the provider serves its files.
        FolderDocumentsProvider.root = File(context.cacheDir, "Backups").apply { mkdirs() }
        // Registers FolderDocumentsProvider under its authority so the tree URI below resolves to
        // the folder.
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        BackupPref.setDirectoryUri(context, FolderDocumentsProvider.treeUri.toString())
        BackupPref.setAutoBackupEnabled(context, true)
        launch(KNOWN_SP_DC).use {
            // Waits until the startup backup has written any file into the folder.
            compose.waitUntil(15_000) { FolderDocumentsProvider.root.list()!!.isNotEmpty() }
            // Exactly one file, named as the string VMPPBridge.decryptString(28962) returns.
            assertEquals(listOf(VMPPBridge.decryptString(28962)), FolderDocumentsProvider.root.list()!!.toList())
        }
    }
}
