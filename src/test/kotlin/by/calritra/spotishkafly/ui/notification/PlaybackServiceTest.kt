/*
 * Connects a MediaBrowser to PlaybackService's session and checks browsing, search, transport
 * commands, the notification and the custom repeat and close actions. Each test starts with an
 * emptied HomeCache and a signed-in Spotify session. It then builds the service with Robolectric
 * and connects the browser through the service's session token. The session, the browser and the
 * server replies all meet on the main looper, so every future is awaited through idleUntil, which
 * idles that looper until a condition holds. Commands sent through the browser are checked against
 * the service's CurrentSongState and SongPlayer, not just the browser's view. After each test the
 * browser is released, the service destroyed and the song player released.
 */
package by.calritra.spotishkafly.ui.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.data
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.di.RepeatMode
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.screens.releaseSongPlayer
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A media browser connected to the service's session browses, searches and controls playback. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest : WithSpotifyStandIn() {

    /**
     * A file URI song that the tests add to downloads and likes, so it appears beside the Spotify
     * songs.
     */
    private val ownSong = SongsModel(7, "Own Song", "Tapes", "Me", "", "file:///own.mp3")
    private lateinit var service: PlaybackService
    private lateinit var browser: MediaBrowser

    @Before
    fun connect() {
        Api.HomeCache.clear()
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
        // create() runs the service's onCreate, which must leave mediaSession set for the !! on
        // the next line.
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        browser = MediaBrowser.Builder(context, service.mediaSession!!.token).buildAsync().await()
    }

    @After
    fun release() {
        browser.release()
        service.onDestroy()
        releaseSongPlayer()
    }

    /** Runs the main looper until the condition holds (the session, its browser and the stand-in's replies meet there). */
    private fun idleUntil(condition: () -> Boolean) {
        // Gives up after 20 seconds without failing; the assertions that follow report anything
        // that did not happen.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Idles the looper until the future completes, so get() returns at once instead of blocking
     * the thread the future needs.
     */
    private fun <T> ListenableFuture<T>.await(): T = also { idleUntil { isDone } }.get()

    /**
     * Asks for all of a node's children, from offset 0 with no page limit, and maps them to
     * titles.
     */
    private fun titles(parentId: String) =
        browser.getChildren(parentId, 0, Int.MAX_VALUE, null).await().value!!.map { it.mediaMetadata.title.toString() }

    @Test
    fun browsesTheTreeFromSpotifyAndTheStores() {
        addDownloadedSong(context, ownSong)
        addLikedSongId(context, "7")
        val root = browser.getLibraryRoot(null).await().value!!.mediaId
        val folders = browser.getChildren(root, 0, 10, null).await().value!!.map { it.mediaId }
        // The root holds four folders, destructured on the next line in the order liked,
        // downloads, playlists, albums.
        assertEquals(4, folders.size)
        val (liked, downloads, playlists, albums) = folders
        // Liked lists the two Spotify songs followed by the locally liked download.
        assertEquals(listOf("Paper Moon", "Midnight Drive", "Own Song"), titles(liked))
        assertEquals(listOf("Own Song"), titles(downloads))
        assertEquals(listOf("This Is Nova Lane", "Road Trip", "Chill Mornings"), titles(playlists))
        val albumIds = browser.getChildren(albums, 0, 10, null).await().value!!.map { it.mediaId }
        // Album ids carry the album and artist URL-encoded, with spaces as %20.
        assertEquals("album/Night%20Roads/Nova%20Lane", albumIds[0])
        assertEquals(listOf("Midnight Drive", "Static Hearts", "Low Tide"), titles(albumIds[0]))
        assertEquals(listOf("Lanterns"), titles("playlist/pl3"))
        // Page 1 with size 1 gives the second playlist only.
        assertEquals(listOf("Road Trip"), browser.getChildren(playlists, 1, 1, null).await().value!!.map { it.mediaMetadata.title.toString() })
        // An unknown id gives an empty list rather than an error.
        assertEquals(emptyList<String>(), titles("nothing/here"))
    }

    @Test
    fun searchesAndPlaysAFoundTrackAmongTheResults() {
        // The search has to complete before getSearchResult can page through its results.
        browser.search("midnight", null).await()
        val found = browser.getSearchResult("midnight", 0, 10, null).await().value!!
        assertEquals(listOf("Midnight Drive", "Midnight Drive (Live)"), found.map { it.mediaMetadata.title.toString() })
        // Picking the second result must start that track in the app, which moves the song index
        // to 1.
        browser.setMediaItem(found[1])
        idleUntil { service.currentSongState.currentSongIndex.value == 1 }
        assertEquals("Midnight Drive (Live)", service.currentSongState.currentSongTitle.value)
    }

    @Test
    fun nextPreviousPlayAndPauseGoToTheApp() {
        val queue = (1..3).map { ownSong.copy(id = it, url = "file:///$it.mp3") }
        // Starts the app's queue of three local files at index 1.
        service.currentSongState.playSongAt(queue, 1, context)
        // Once the song is loaded the single-item player has no next of its own: the wrapper's next stays.
        idleUntil { browser.mediaItemCount == 1 }
        // Skip next reaches the app's own queue, moving its index from 1 to 2.
        browser.seekToNext()
        idleUntil { service.currentSongState.currentSongIndex.value == 2 }
        assertEquals(2, service.currentSongState.currentSongIndex.value)
        // Skip previous returns to index 1, and pause clears SongPlayer.playWhenResolved.
        browser.seekToPrevious()
        browser.pause()
        idleUntil { !SongPlayer.playWhenResolved }
        assertEquals(1, service.currentSongState.currentSongIndex.value)
        assertFalse(SongPlayer.playWhenResolved)
        browser.play()
        idleUntil { SongPlayer.playWhenResolved }
        assertTrue(SongPlayer.playWhenResolved)
    }

    @Test
    fun theNotificationAndControllersFollowThePlayingSong() {
        // Takes two songs from a real search so the notification has tracks to show.
        val songs = Api(context).searchSongs("Nova Lane").data().take(2)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Reads the title of the most recently posted notification, or null if there is none.
        fun shownTitle() = notifications.allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        service.currentSongState.playSongAt(songs, 0, context)
        idleUntil { shownTitle() == songs[0].title }
        assertEquals(songs[0].title, shownTitle())
        browser.seekToNext()
        // Waits until both the notification and the browser's metadata show the second song.
        idleUntil { shownTitle() == songs[1].title && browser.mediaMetadata.title?.toString() == songs[1].title }
        assertEquals(songs[1].title, shownTitle())
        assertEquals(songs[1].title, browser.mediaMetadata.title?.toString())
        assertNotEquals(Player.STATE_IDLE, browser.playbackState)
    }

    @Test
    fun repeatButtonStepsTheModeAndItsIcon() {
        val before = service.currentSongState.repeatMode.value
        // The custom layout holds exactly repeat then close.
        assertEquals(listOf("ACTION_REPEAT", "ACTION_CLOSE"), browser.customLayout.map { it.sessionCommand!!.customAction })
        browser.sendCustomCommand(SessionCommand("ACTION_REPEAT", Bundle.EMPTY), Bundle.EMPTY).await()
        val mode = service.currentSongState.repeatMode.value
        // A single repeat command must change the mode.
        assertTrue(mode != before)
        val icon = mapOf(RepeatMode.OFF to R.drawable.ic_repeat_off, RepeatMode.ALL to R.drawable.ic_repeat, RepeatMode.ONE to R.drawable.ic_repeat_one)
        // The repeat button's icon follows the new mode, but only after the layout update reaches
        // the browser.
        idleUntil { browser.customLayout[0].iconResId == icon[mode] }
        assertEquals(icon[mode], browser.customLayout[0].iconResId)
    }

    @Test
    fun notificationPutsRepeatFirstAndCloseLast() {
        // A factory that builds bare actions carrying only their titles, so the notification's
        // action order can be read from the titles.
        val actions = object : MediaNotification.ActionFactory {
            private fun action(title: CharSequence) = NotificationCompat.Action(0, title, null)
            override fun createMediaAction(session: MediaSession, icon: IconCompat, title: CharSequence, command: Int) = action(title)
            override fun createCustomAction(session: MediaSession, icon: IconCompat, title: CharSequence, customAction: String, extras: Bundle) = action(title)
            override fun createCustomActionFromCustomCommandButton(session: MediaSession, button: CommandButton) = action(button.displayName)
            override fun createMediaActionPendingIntent(session: MediaSession, command: Long) = PendingIntent.getBroadcast(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        }
        // Builds the layout for repeat OFF and feeds it straight to the notification provider.
        val layout = ImmutableList.copyOf(service.buildCustomLayout(RepeatMode.OFF))
        val notification = PlaybackNotificationProvider(service).createNotification(service.mediaSession!!, layout, actions) {}
        val titles = notification.notification.actions.map { it.title.toString() }
        // Five actions in total, with Repeat first and the close string last.
        assertEquals(5, titles.size)
        assertEquals(listOf("Repeat", context.getString(R.string.close)), listOf(titles.first(), titles.last()))
    }

    @Test
    fun closeBroadcastStopsPlayback() {
        // Starts playback on the shared player so the close broadcast has something to stop.
        SongPlayer.player!!.run { setMediaItem(MediaItem.fromUri("file:///own.mp3")); prepare(); play() }
        // The broadcast is limited to the app's own package.
        context.sendBroadcast(Intent("ACTION_CLOSE").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SongPlayer.player!!.playWhenReady)
        // Close leaves the player paused and idle, not just paused.
        assertEquals(Player.STATE_IDLE, SongPlayer.player!!.playbackState)
    }
}
