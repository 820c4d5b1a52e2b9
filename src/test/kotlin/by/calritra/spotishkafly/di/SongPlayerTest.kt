/*
 * Plays songs found through Api's search on the SpotifyStandIn server with the real SongPlayer and
 * PlayerViewModel. The tests cover stream resolution, the restore point, request ordering,
 * failures, stream quality, crossfade, queue edits and downloads. SongPlayer's state is shared
 * across tests, so each test first drops any leftover player and the ReleaseSongPlayer rule runs
 * around each test. The player works on its own threads in real time, so the tests step
 * Robolectric's main looper with idleUntil until a condition holds, rather than idling once.
 */
package by.calritra.spotishkafly.di

import android.os.Looper
import androidx.media3.common.Player
import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.api.KNOWN_SP_DC
import by.calritra.spotishkafly.data.api.SpotifySession
import by.calritra.spotishkafly.data.api.context
import by.calritra.spotishkafly.data.api.data
import by.calritra.spotishkafly.data.api.WithSpotifyStandIn
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.getDownloadedSongs
import by.calritra.spotishkafly.data.preferences.getHistory
import by.calritra.spotishkafly.data.preferences.isDownloaded
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.loadLastPlayback
import by.calritra.spotishkafly.data.preferences.setCellularQuality
import by.calritra.spotishkafly.data.preferences.setVideoFallbackEnabled
import by.calritra.spotishkafly.data.preferences.setWifiQuality
import by.calritra.spotishkafly.ui.screens.ReleaseSongPlayer
import by.calritra.spotishkafly.ui.screens.releaseSongPlayer
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Songs from the stand-in's catalog resolved to its YouTube stand-in and played by the real player. */
@RunWith(RobolectricTestRunner::class)
class SongPlayerTest : WithSpotifyStandIn() {

    /**
     * The view model and the tests share this one state, so the view model's actions are checked
     * through the state's flows.
     */
    private val state = CurrentSongState()
    private val viewModel = PlayerViewModel(state)

    /** Two songs of one artist, through the app's search against the stand-in. */
    private val songs: List<SongsModel> by lazy {
        // Signs in before searching, so the lazy list works in any test. It is built once per test
        // instance.
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
        Api(context).searchSongs("Nova Lane").data().take(2)
    }

    /**
     * The !! throws if no player exists, so this is read only after a song has loaded.
     */
    private val player get() = SongPlayer.player!!

    /**
     * Runs the main looper until [done], for at most 30 s, its clock kept level with real time
     * (the player's threads and the crossfade's steps run in real time).
     */
    private fun idleUntil(done: () -> Boolean) {
        val start = System.currentTimeMillis()
        var idled = 0L
        while (!done()) {
            // Each round advances the looper by the real time since the previous round. For
            // example, rounds at 12 ms and 25 ms advance it 12 ms, then 13 ms, so it stays at the
            // elapsed time.
            val elapsed = System.currentTimeMillis() - start
            // Fails the test once 30 s of real time pass without done becoming true.
            assertTrue("timed out", elapsed < 30_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - idled))
            idled = elapsed
            Thread.sleep(10)
        }
    }

    /**
     * The player holds [query], prepared. Robolectric's audio track takes each write at once, so a
     * playing song runs through to its end in no time.
     */
    private fun loaded(query: String) = SongPlayer.loadedQuery == query &&
        SongPlayer.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }

    /** A player left by an earlier test class belongs to that test's application: dropped, not released. */
    @Before
    fun dropLeftoverPlayer() {
        SongPlayer.player = null
        releaseSongPlayer()
    }

    /**
     * JUnit applies this rule around every test in the class.
     */
    @get:Rule
    val release = ReleaseSongPlayer()

    @Test
    fun playsASongFromTheStandInAndSavesWhereItIs() {
        viewModel.playSongAt(songs.take(1), 0, context)
        // Right after playSongAt, the stream is still being resolved.
        assertTrue(state.isResolving.value)
        // A position past 0 shows that playback actually began, not only that the item was
        // prepared.
        idleUntil { loaded(songs[0].url) && SongPlayer.getCurrentPosition() > 0 }
        assertTrue(player.playWhenReady)
        assertEquals(30_000L, SongPlayer.getDuration())
        assertFalse(state.isResolving.value)
        // The newest resolution log line carries a check mark on success. The failure test below
        // looks for a cross instead.
        assertTrue(SongPlayer.resolutionLogs.last().contains("\u2713"))
        // The playback position is saved later on, so the test waits until a nonzero one is
        // stored.
        idleUntil { (loadLastPlayback(context)?.second ?: 0L) > 0L }
        assertEquals(songs[0].id, loadLastPlayback(context)!!.first.id)
        // The played song is also at the head of the history.
        assertEquals(songs[0].id, getHistory(context).first().id)
    }

    @Test
    fun theRestorePointIsUsedOnce() {
        state.updateQueue(songs)
        // The restore point is tied to this url and gives a start at 2000 ms for its next load.
        SongPlayer.setRestorePoint(songs[0].url, 2_000)
        SongPlayer.play()
        // Pausing keeps the song from running on to its end, which would move the position away
        // from 2000.
        SongPlayer.pause()
        idleUntil { loaded(songs[0].url) }
        assertEquals(2_000L, SongPlayer.getCurrentPosition())
        val restored = player.currentMediaItem
        // Playing the same url again starts at 0, because the first load used up the restore
        // point.
        SongPlayer.playSong(songs[0].url, context, "song/${songs[0].id}")
        SongPlayer.pause()
        // Requiring a different media item stops the earlier prepared item from satisfying loaded.
        idleUntil { player.currentMediaItem !== restored && loaded(songs[0].url) }
        assertEquals(0L, SongPlayer.getCurrentPosition())
    }

    @Test
    fun aNewerRequestDropsAnOlderOne() {
        SongPlayer.playSong(songs[0].url, context, "song/${songs[0].id}")
        // The second request is made before the first can finish resolving.
        SongPlayer.playSong(songs[1].url, context, "song/${songs[1].id}")
        idleUntil { loaded(songs[1].url) }
        // The wait gives a late result of the first request time to arrive. The assertions then
        // show it did not replace the second song.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(songs[1].url, SongPlayer.loadedQuery)
        // The media id passed to playSong becomes the current item's mediaId.
        assertEquals("song/${songs[1].id}", player.currentMediaItem!!.mediaId)
    }

    @Test
    fun aSongWithNoStreamShowsAnErrorAndStopsResolving() {
        // An episode is no song to YouTube's music search: only the video fallback finds it.
        val episode = songs[0].copy(id = 1, url = Api(context).songQuery("ep1", "Night Roads"))
        // With the video fallback off, the episode query finds no stream.
        setVideoFallbackEnabled(context, false)
        viewModel.playSongAt(listOf(episode), 0, context)
        idleUntil { !state.isResolving.value }
        assertTrue(state.resolveError.value!!.isNotBlank())
        assertFalse(state.currentSongPlayingState.value)
        // A failure also raises the player_error toast.
        assertEquals(context.getString(R.string.player_error), ShadowToast.getTextOfLatestToast())
        assertTrue(SongPlayer.resolutionLogs.last().contains("\u2717"))
        setVideoFallbackEnabled(context, true)
        // With the fallback back on, the same query resolves to a url naming the video vep1.
        assertTrue(runBlocking { SongPlayer.resolveStreamUrl(episode.url, context, false) }!!.contains("id=vep1"))
    }

    @Test
    fun lowAndHighQualityGetDifferentYouTubeStreams() {
        // Both network qualities are set, so the result does not depend on which connection type
        // Robolectric reports.
        fun sampleRate(quality: StreamQuality): Int {
            setWifiQuality(context, quality)
            setCellularQuality(context, quality)
            val url = runBlocking { SongPlayer.resolveStreamUrl(songs[0].url, context, false) }!!
            // Reads the first 28 bytes of the resolved stream and takes the little-endian int at
            // offset 24 as the sample rate.
            return URL(url).openStream().use { ByteBuffer.wrap(it.readNBytes(28)).order(ByteOrder.LITTLE_ENDIAN).getInt(24) }
        }
        // LOW must resolve to a stream with a lower sample rate than HIGH.
        assertTrue(sampleRate(StreamQuality.LOW) < sampleRate(StreamQuality.HIGH))
    }

    @Test
    fun aCrossfadeEndsOnTheNextSongAtTheNextIndex() {
        // Started as the position watch starts it, with the first song held paused (see loaded).
        viewModel.playSongAt(songs, 0, context)
        // Pausing keeps the first song from running to its end before the crossfade starts.
        SongPlayer.pause()
        idleUntil { loaded(songs[0].url) }
        val first = player
        SongPlayer.startCrossfade(songs[1], context, 2_000, 0)
        idleUntil { state.currentSongIndex.value == 1 }
        // After the crossfade, player refers to a different instance than the one that played the
        // first song.
        assertTrue(player !== first)
        assertEquals(songs[1].id, state.currentSongId.value)
        assertEquals(songs[1].url, SongPlayer.currentRequest)
        // When the fade is done, the new player is at full volume and the crossfade flag is
        // cleared.
        assertEquals(1f, player.volume)
        assertFalse(SongPlayer.isCrossfading)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun skipsAndEditsTheQueue() {
        val (first, second) = songs
        // The third song is a copy of the first with its own id and url, so the queue checks can
        // tell them apart.
        val third = first.copy(id = 3, url = first.url + " live")
        viewModel.playSongAt(listOf(first), 0, context)
        viewModel.addToQueue(second)
        // playNext with a song inserts it right after the current one, ahead of the song added to
        // the end.
        viewModel.playNext(third)
        assertEquals(listOf(first, third, second), viewModel.queue.value)
        // playNext with a context skips to the next song instead of inserting one.
        viewModel.playNext(context)
        assertEquals(third.id, viewModel.currentSongId.value)
        // Moving the current song from index 1 to 0 moves the current index with it.
        viewModel.moveQueueItem(1, 0)
        assertEquals(0, viewModel.currentSongIndex.value)
        // first, now at index 1, is removed, and third stays current.
        viewModel.removeFromQueue(first)
        assertEquals(listOf(third, second), viewModel.queue.value)
        // At the head of the queue, playPrevious leaves third current.
        viewModel.playPrevious(context)
        assertEquals(third.id, viewModel.currentSongId.value)
        viewModel.playNext(context)
        assertEquals(second.id, viewModel.currentSongId.value)
        assertEquals(1, viewModel.currentSongIndex.value)
    }

    @Test
    fun aDownloadReadsBackAsDownloadedAndPlaysFromItsFile() {
        var result: Boolean? = null
        // downloadSong reports success or failure through this callback.
        SongPlayer.downloadSong(songs[0], context) { result = it }
        // The url counts as downloading as soon as the call returns.
        assertTrue(SongPlayer.isDownloading(songs[0].url))
        idleUntil { result != null }
        assertTrue(result!!)
        assertFalse(SongPlayer.isDownloading(songs[0].url))
        // A finished download is recorded under the song id as a string.
        assertTrue(isDownloaded(context, songs[0].id.toString()))
        assertEquals(listOf(songs[0].id), context.getDownloadedSongs().map { it.id })
        SongPlayer.playSong(songs[0].url, context, "song/${songs[0].id}")
        idleUntil { loaded(songs[0].url) }
        // A downloaded song plays from a file URI, not from a resolved stream.
        assertEquals("file", player.currentMediaItem!!.localConfiguration!!.uri.scheme)
    }
}
