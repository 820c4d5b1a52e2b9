package by.calritra.spotishkafly.data.preferences

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.data.entity.LyricLine
import by.calritra.spotishkafly.data.entity.Lyrics
import by.calritra.spotishkafly.data.entity.SongsModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val a = SongsModel(1, "Alpha", "First", "Ann", "cover:a", "alpha ann", "sp1", true, 1000, "ar1")
    private val b = SongsModel(2, "Beta", "Second", "Bob", "cover:b", "beta bob")

    @Test
    fun likedSongs() {
        addLikedSongId(context, "1")
        addLikedSongId(context, "2")
        addLikedSongId(context, "1")
        removeLikedSongId(context, "9")
        assertEquals(setOf("1", "2"), getLikedSongIds(context))
        removeLikedSongId(context, "1")
        assertFalse(isSongLiked(context, "1"))
        assertTrue(context.isSongLiked("2"))
        assertEquals(listOf(b), getSongsByIds(context.getLikedSongIds(), listOf(a, b)))
    }

    @Test
    fun settingsKeepWhatIsSet() {
        setWifiQuality(context, StreamQuality.LOSSLESS)
        setCellularQuality(context, StreamQuality.LOW)
        setDownloadQuality(context, StreamQuality.NORMAL)
        setCrossfadeMs(context, 6000)
        setCrossfadeDjMode(context, true)
        setVideoFallbackEnabled(context, false)
        setAutoPlayEnabled(context, true)
        setLibraryGridView(context, true)
        setUpdateRepoUrl(context, "https://example.org/repo")
        assertEquals(
            listOf(StreamQuality.LOSSLESS, StreamQuality.LOW, StreamQuality.NORMAL, 6000, true, false, true, true, "https://example.org/repo"),
            listOf(getWifiQuality(context), getCellularQuality(context), getDownloadQuality(context), getCrossfadeMs(context),
                isCrossfadeDjMode(context), isVideoFallbackEnabled(context), isAutoPlayEnabled(context),
                isLibraryGridView(context), getUpdateRepoUrl(context))
        )
    }

    @Test
    fun localPlaylists() {
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_2", "Later", "", listOf(b), 20))
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_1", "Earlier", "cover:p", listOf(a), 10))
        LocalPlaylistPref.addSongToPlaylist(context, "local_pl_1", b)
        LocalPlaylistPref.addSongToPlaylist(context, "local_pl_1", b)
        LocalPlaylistPref.addSongToPlaylist(context, "local_pl_unknown", b)
        assertEquals(listOf("local_pl_1", "local_pl_2"), LocalPlaylistPref.getLocalPlaylists(context).map { it.id })
        assertEquals(LocalPlaylist("local_pl_1", "Earlier", "cover:p", listOf(a, b), 10), LocalPlaylistPref.getLocalPlaylist(context, "local_pl_1"))
        assertNull(LocalPlaylistPref.getLocalPlaylist(context, "local_pl_unknown"))
        // A song is found by its Spotify track id even when the numeric id differs.
        assertTrue(LocalPlaylistPref.isSongInPlaylist(context, "local_pl_1", 99, "sp1"))
        LocalPlaylistPref.removeSongFromPlaylist(context, "local_pl_1", 99, "sp1")
        assertEquals(listOf(b), LocalPlaylistPref.getLocalPlaylist(context, "local_pl_1")?.songs)
        assertFalse(LocalPlaylistPref.isSongInPlaylist(context, "local_pl_2", 1, ""))
    }

    @Test
    fun downloadsAndOfflineCollections() {
        addDownloadedSong(context, a)
        addDownloadedSong(context, b)
        removeDownload(context, "2")
        removeDownload(context, "42")
        assertTrue(isDownloaded(context, "1"))
        assertFalse(isDownloaded(context, "2"))
        assertEquals(listOf(a), context.getDownloadedSongs())

        OfflineCollectionsPref.saveCollection(context, "album:First|Ann", "First", "cover:a", "Ann", false, listOf(a, b))
        OfflineCollectionsPref.saveCollection(context, "pl", "Mix", "", "", true, listOf(b))
        assertEquals(OfflineCollection("album:First|Ann", "First", "cover:a", "Ann", false, listOf(a, b)),
            OfflineCollectionsPref.getCollection(context, "album:First|Ann"))
        assertNull(OfflineCollectionsPref.getCollection(context, "unknown"))
        // Only collections with a downloaded song are listed.
        assertEquals(listOf("album:First|Ann"), OfflineCollectionsPref.getOfflineCollections(context).map { it.id })
        OfflineCollectionsPref.clearAll(context)
        assertNull(OfflineCollectionsPref.getCollection(context, "pl"))
    }

    @Test
    fun lastPlaybackAndQueue() {
        assertNull(loadLastPlayback(context))
        assertEquals(emptyList<SongsModel>(), loadLastQueue(context))
        saveLastPlayback(context, b, 42_000L)
        saveLastQueue(context, listOf(a, b))
        assertEquals(b to 42_000L, loadLastPlayback(context))
        assertEquals(listOf(a, b), loadLastQueue(context))
    }

    @Test
    fun lyricsAndTranslationCaches() {
        val lyrics = Lyrics(listOf(LyricLine(0, "one"), LyricLine(1500, "two")), synced = true)
        LyricsCachePref.put(context, "k1", lyrics)
        LyricsCachePref.put(context, "k2", Lyrics(emptyList(), synced = false))
        assertEquals(lyrics, LyricsCachePref.get(context, "k1"))
        assertEquals(2, LyricsCachePref.size(context))
        LyricsCachePref.remove(context, "k1")
        assertNull(LyricsCachePref.get(context, "k1"))
        assertEquals(1, LyricsCachePref.size(context))

        TranslationCachePref.put(context, "t", lyrics.lines)
        assertEquals(lyrics.lines, TranslationCachePref.get(context, "t"))
        TranslationCachePref.remove(context, "t")
        assertNull(TranslationCachePref.get(context, "t"))
        assertNull(TranslationCachePref.get(context, "unknown"))
    }
}
