/*
 * Checks how each audio provider matches a track, how SongPlayer chains the providers, and how
 * SpotiFlac reports provider status, all against ProvidersStandIn. Before each test the standIn is
 * started and its settings are applied; after each test it is stopped and the earlier properties
 * are put back. Provider tests search two titles through found(): the first is expected to match
 * one id and the second to find nothing. Chain tests resolve a Spotify-style query through
 * SongPlayer, switching Wi-Fi and cellular quality together, and read both the returned URL and
 * SongPlayer.resolutionLogs. Per service, the standIn's statusCodes make that service fail.
 */
package by.calritra.spotishkafly.providers

import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.data.api.DeezerSession
import by.calritra.spotishkafly.data.api.setProperties
import by.calritra.spotishkafly.data.preferences.AudioProviderOrderItem
import by.calritra.spotishkafly.data.preferences.AudioProviderPref
import by.calritra.spotishkafly.data.preferences.SpotiflacSession
import by.calritra.spotishkafly.data.preferences.SpotiflacSessionPref
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.setCellularQuality
import by.calritra.spotishkafly.data.preferences.setWifiQuality
import by.calritra.spotishkafly.di.CurrentSongState
import by.calritra.spotishkafly.di.SongPlayer
import java.time.Duration
import com.obdenix.spotify.SpotiFlac
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.providers.ProvidersStandIn

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIn = ProvidersStandIn()
    /**
     * Holds the undo function that setProperties returns. It is lateinit, so stop relies on start
     * having run first.
     */
    private lateinit var restore: () -> Unit
    private val song = "The Lanterns Midnight Harbor"
    private val FLAC_DECODER = "standin.flac.decoder"

    @Before
    fun start() {
        standIn.start()
        // setProperties applies the standIn's settings and returns a function that restores the
        // previous values. It is kept so stop can undo them.
        restore = setProperties(standIn.settings())
    }

    @After
    fun stop() {
        standIn.stop()
        // Restoring after stopping means no later test keeps the settings of a standIn that no
        // longer runs.
        restore()
    }

    /**
     * The first title is the song the standIn can match; the second is one no provider is expected
     * to know. Index 0 is therefore the match and index 1 the miss, so each provider test expects
     * a list like [id, null].
     */
    private fun found(provider: AudioProvider) = runBlocking {
        listOf(provider.findTrackId(context, song), provider.findTrackId(context, "Quartz Zeppelin Waltz"))
    }

    @Test
    fun decodeReadsWhatEncodeWrites() {
        // Two entries with different providers and ids check that both the key and the whole
        // override survive encode followed by decode.
        val overrides = mapOf("sp1" to ProviderMatchOverride("qobuz", "123"), "sp2" to ProviderMatchOverride("tidal", "456"))
        assertEquals(overrides, ProviderMatchOverrides.decode(ProviderMatchOverrides.encode(overrides)))
        // decode turns null and unparseable text into an empty map rather than throwing.
        assertEquals(emptyMap<String, ProviderMatchOverride>(), ProviderMatchOverrides.decode(null))
        assertEquals(emptyMap<String, ProviderMatchOverride>(), ProviderMatchOverrides.decode("not json"))
    }

    @Test
    fun qobuzFormatIdsAndSearchTermOrder() {
        // 27 and 5 map to the two named qualities; 8 and null both give null.
        assertEquals(listOf(QobuzAudioQuality.FLAC_24_192, QobuzAudioQuality.MP3_320, null, null),
            listOf(27, 5, 8, null).map { QobuzAudioQuality.fromFormatId(it) })
        // The expected order puts longer terms first: "abc def" (7 characters), then "abcd". "ab"
        // and "cd" are equal in length and come out in input order, which is also alphabetical
        // order.
        assertEquals(listOf("abc def", "abcd", "ab", "cd"), listOf("ab", "abcd", "cd", "abc def").sortedWith(SoundCloudSearchTermComparator<String>()))
    }

    @Test
    fun qobuzPicksTheExactMatchOverTheKaraokeAndRefusesALossyFile() {
        assertEquals(listOf("102", null), found(QobuzAudioProvider))
        // Asking for a stream of "103", the lossy file, gives null rather than a URL.
        assertNull(runBlocking { QobuzAudioProvider.streamUrl(context, "103") })
    }

    @Test
    fun tidalPicksTheLosslessExactMatch() = assertEquals(listOf("203", null), found(TidalAudioProvider))

    @Test
    fun soundCloudPicksTheBestScoredUpload() = assertEquals(listOf("303", null), found(SoundCloudAudioProvider))

    @Test
    fun deezerPicksTheFlacTrackWithTheKnownArl() {
        // With KNOWN_ARL stored, Deezer finds "402". After a different ARL is stored, the same
        // search finds nothing.
        DeezerSession.setArl(context, ProvidersStandIn.KNOWN_ARL)
        assertEquals(listOf("402", null), found(DeezerAudioProvider))
        DeezerSession.setArl(context, "stale-arl")
        assertNull(found(DeezerAudioProvider)[0])
    }

    @Test
    fun spotiflacPicksTheExactMatchWithASession() {
        // A saved SpotiflacSession must be in place before the search can match "502".
        SpotiflacSessionPref.save(context, SpotiflacSession("sid", "secret", "install", "2099-01-01T00:00:00Z"))
        assertEquals(listOf("502", null), found(SpotiflacAudioProvider))
    }

    @Test
    fun tidalRanksLosslessFirstThenByScore() {
        // Each track's id joins its quality and score, for example "LOSSLESS30", so the ranked
        // order can be read straight off the ids.
        fun scored(quality: String, score: Int) = TidalAudioProvider.ScoredTrack(TidalAudioProvider.Track("$quality$score", quality), score)
        val ranked = TidalAudioProvider.rank(listOf(scored("HIGH", 40), scored("LOSSLESS", 20), scored("HI_RES_LOSSLESS", 10), scored("LOSSLESS", 30)))
        // Quality tier decides before score: HI_RES_LOSSLESS at 10 beats LOSSLESS at 30, and HIGH
        // at 40 comes last despite the top score. Within LOSSLESS, 30 precedes 20.
        assertEquals(listOf("HI_RES_LOSSLESS10", "LOSSLESS30", "LOSSLESS20", "HIGH40"), ranked.map { it.track.id })
    }

    /**
     * A Spotify track URI and the song name, joined by "|". The same string is the key under which
     * match overrides are saved.
     */
    private val query = "spotify:track:7|$song"

    private fun play(): String? = runBlocking { SongPlayer.resolveStreamUrl(query, context, true) }

    /**
     * Both Wi-Fi and cellular quality are set, so the outcome does not depend on which network the
     * test environment reports.
     */
    private fun setLossless(on: Boolean) = (if (on) StreamQuality.LOSSLESS else StreamQuality.HIGH).let {
        setWifiQuality(context, it)
        setCellularQuality(context, it)
    }

    @Test
    fun chainFollowsTheUserOrderAndAsksLosslessProvidersOnlyForLossless() {
        AudioProviderPref.setOrder(context, listOf(AudioProviderOrderItem.AMAZON, AudioProviderOrderItem.DEEZER, AudioProviderOrderItem.TIDAL))
        setLossless(true)
        assertTrue(play()!!.endsWith("/audio/tidal-203.flac"))
        // After the first entry, the log shows Deezer skipped for lack of a sign-in, then TIDAL
        // searching and finding 203.
        assertEquals(listOf("Deezer: skipped, not signed in", "TIDAL: searching \"$song\"", "\u2713 TIDAL: track 203"), SongPlayer.resolutionLogs.drop(1))
        setLossless(false)
        // With HIGH quality the URL comes from SoundCloud's upload 303, not from the lossless
        // providers.
        assertTrue(play()!!.endsWith("/audio/soundcloud-303.wav"))
        // A 503 from SoundCloud leaves nothing to play. The last log entry shows the chain ended
        // at YouTube without a match.
        standIn.statusCodes["soundcloud"] = 503
        assertNull(play())
        assertEquals("\u2717 YouTube: no match", SongPlayer.resolutionLogs.last())
    }

    @Test
    fun aLosslessSongFromAProviderPlays() {
        // Robolectric has no FLAC decoder: one that passes the frames on stands in for it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(FLAC_DECODER).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_FLAC, 44_100, 1)).build()
        ).build())
        // Input and output buffers are 16_384 bytes each, and each input buffer is copied
        // unchanged to the output.
        val decoder = ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) }
        // The codec is registered under both the FLAC MIME type and the decoder name, so a lookup
        // by either finds it.
        listOf(MimeTypes.AUDIO_FLAC, FLAC_DECODER).forEach { ShadowMediaCodec.addDecoder(it, decoder) }
        CurrentSongState()
        setLossless(true)
        // A player left by an earlier test class reads through that test's stream cache, which a later test may have released: dropped, not released.
        SongPlayer.player = null
        SongPlayer.playSong(query, context, "song/7")
        val start = System.currentTimeMillis()
        // Polls until the player has loaded this query and reached READY or ENDED. A null player
        // gives a null state, which keeps the loop running.
        while (SongPlayer.loadedQuery != query || SongPlayer.player?.playbackState.let { it != Player.STATE_READY && it != Player.STATE_ENDED }) {
            // Fails after 30 seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() - start < 30_000)
            // Idling the main looper delivers the player's callbacks; the sleep gives its
            // background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // The lossless request plays Qobuz's match 102.
        assertTrue(SongPlayer.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/audio/qobuz-102.flac"))
        // Expects a 2_000 ms duration for the served FLAC.
        assertEquals(2_000L, SongPlayer.getDuration())
        // This test created the player, so it releases it and clears the field before later tests
        // run.
        SongPlayer.player?.release()
        SongPlayer.player = null
    }

    @Test
    fun chosenMatchIsUsedBeforeSearchingAndSavedWhenFound() {
        setLossless(true)
        // With Qobuz answering 503, the lossless search falls through to TIDAL.
        standIn.statusCodes["qobuz"] = 503
        play()
        // A successful search saves its match under the query: TIDAL 203.
        assertEquals(ProviderMatchOverride("tidal", "203"), AudioProviderPref.getMatchOverrides(context)[query])
        AudioProviderPref.setMatchOverride(context, query, ProviderMatchOverride("tidal", "202"))
        // A saved override is used without searching, so 202 plays rather than the searched 203.
        assertTrue(play()!!.endsWith("/audio/tidal-202.flac"))
        assertEquals("TIDAL: chosen match 202", SongPlayer.resolutionLogs[1])
        // A lossy provider's match is left aside while lossless is chosen.
        AudioProviderPref.setMatchOverride(context, query, ProviderMatchOverride("soundcloud", "303"))
        // With the SoundCloud override set aside and Qobuz still failing, the search again lands
        // on TIDAL 203.
        assertTrue(play()!!.endsWith("/audio/tidal-203.flac"))
    }

    @Test
    fun statusesShowTheServiceThatIsDownUntilTheCacheIsCleared() = runBlocking {
        // Clears the cache first, so the statuses reflect the codes set on the next two lines.
        SpotiFlac.clearStatusCache()
        standIn.statusCodes["tidal"] = 503
        standIn.statusCodes["deezer"] = 429
        val statuses = SpotiFlac.getProviderStatuses()
        assertEquals(listOf("qobuz", "tidal", "deezer", "spotiflac"), statuses.map { it.name })
        // A 503 marks TIDAL down, while a 429 leaves Deezer up but in cooldown.
        assertEquals(listOf(true, false, true, true), statuses.map { it.isUp })
        assertEquals(listOf(false, false, true, false), statuses.map { it.isCooldown })
        standIn.statusCodes.clear()
        // Clearing the codes changes nothing yet: the cached statuses come back unchanged.
        assertEquals(statuses, SpotiFlac.getProviderStatuses())
        SpotiFlac.clearStatusCache()
        // Once the cache is cleared again, all four providers are up and none is in cooldown.
        assertEquals(4, SpotiFlac.getProviderStatuses().count { it.isUp && !it.isCooldown })
    }
}
