/*
 * Checks Api's library calls against the SpotifyStandIn server, which serves two items a page, so
 * each list here is assembled from several pages. Before each test the known sp_dc is set again.
 * The last test clears it to reach the offline copy and the local playlist path.
 */
package by.calritra.spotishkafly.data.api

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's library and playlists through Api against the stand-in, which serves two items a page. */
@RunWith(RobolectricTestRunner::class)
class ApiLibraryTest : WithSpotifyStandIn() {

    private val api get() = Api(context)

    @Before
    fun signIn() {
        // HomeCache is static and outlives a test. Without clearing it, getHomeFeed could hand
        // back entries built in an earlier test.
        Api.HomeCache.clear()
        SpotifySession.setSpDc(context, KNOWN_SP_DC)
    }

    @Test
    fun homeFeedHoldsEverySavedPlaylistThenEverySavedAlbum() {
        val entries = api.getHomeFeed().data()
        // Every saved playlist comes first and every saved album after it, each in saved order
        // across page boundaries.
        assertEquals(listOf("pl1", "pl2", "pl3", "al1", "al2", "al4"), entries.map { it.spotifyId })
        assertEquals(listOf(true, true, true, false, false, false), entries.map { it.isPlaylist })
        assertEquals("Nova Lane", entries[3].artists)
        // The assembled feed is also kept in HomeCache.library.
        assertEquals(entries, Api.HomeCache.library)
    }

    @Test
    fun savedAlbumsAndFollowedArtistsOverSeveralPages() {
        val albums = api.getAlbums().data()
        assertEquals(listOf("Night Roads", "Paper Moon", "Summer Tapes"), albums.map { it.name })
        assertEquals(listOf("2021", "single"), listOf(albums[0].time, albums[1].type))
        val artists = api.getArtists().data()
        assertEquals(listOf("ar1", "ar2", "ar3"), artists.map { it.id })
        // An artist with no image gets an empty cover string, not null.
        assertEquals("", artists[2].coverUri)
    }

    @Test
    fun profileNameAndAvatar() {
        // ensure loads the profile in the background, hence the polling for up to 5 s.
        ProfileCache.ensure(context)
        val deadline = System.currentTimeMillis() + 5_000
        while (ProfileCache.name == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Test Listener", ProfileCache.name)
        // The cache keeps the first profile the process loads, which may come from an earlier test's stand-in.
        assertTrue(ProfileCache.imageUrl.orEmpty().endsWith("/images/listener.png"))
    }

    @Test
    fun playlistHeaderFromSpotifyOrTheLocalPlaylist() {
        val header = api.getPlaylist("pl1").data()
        // The expected id is api.stableId applied to "playlist:" plus the Spotify id, and the
        // owner's display name fills the second place.
        assertEquals(AlbumsModel(api.stableId("playlist:pl1"), "Test Listener", "${standIn.baseUrl}/images/pl1.png", "This Is Nova Lane", "The best of Nova Lane & friends"), header)
        assertEquals(Response.Error<AlbumsModel>("Non existing id: 'nope'"), api.getPlaylist("nope").all().last())
        // A playlist saved in LocalPlaylistPref is found by its id without the server. Its artists
        // field shows the library_local_playlist string instead of an owner.
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_1", "Mine", "", listOf(SongsModel()), 0))
        val local = api.getPlaylist("local_pl_1").data()
        assertEquals("Mine" to context.getString(R.string.library_local_playlist), local.name to local.artists)
    }

    @Test
    fun playlistSongsGrowPageByPage() {
        // drop(1) skips the Loading emission, and every later Success holds all songs fetched so
        // far.
        val pages = api.getPlaylistSongs("pl2").all().drop(1).map { (it as Response.Success).data }
        // Five songs at two a page give emissions of 2, then 4, then 5 songs.
        assertEquals(listOf(2, 4, 5), pages.map { it.size })
        assertEquals(listOf("Midnight Drive", "Paper Moon", "Static Hearts", "Lanterns", "Midnight Drive (Live)"), pages.last().map { it.title })
    }

    @Test
    fun withoutTokenPlaylistsComeFromTheOfflineCopy() {
        SpotifySession.setSpDc(context, "")
        val kept = SongsModel(7, "Lanterns", "Paper Moon", "Harbor Lights", "", "")
        // An offline playlist copy is keyed by the bare playlist id, unlike the
        // album:<name>|<artist> key for albums.
        OfflineCollectionsPref.saveCollection(context, "pl2", "Road Trip", "c.jpg", "Test Listener", true, listOf(SongsModel(), kept))
        addDownloadedSong(context, kept)
        // Of the two saved songs, only the downloaded one is returned.
        assertEquals(listOf(kept), api.getPlaylistSongs("pl2").data())
        // Without a token, the header read from the offline copy shows the available-offline label
        // in its time field.
        assertEquals(context.getString(R.string.library_available_offline), api.getPlaylist("pl2").data().time)
        val notSignedIn = context.getString(R.string.error_spotify_not_authenticated)
        // A playlist with no offline copy ends in the not-authenticated error.
        assertEquals(Response.Error<List<SongsModel>>(notSignedIn), api.getPlaylistSongs("pl1").all().last())
    }
}
