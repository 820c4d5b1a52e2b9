/*
 * Drives Api's catalog calls for albums, artists, categories, search and shows against the
 * SpotifyStandIn server and checks the Response flows they emit. Each test starts signed in with
 * the sp_dc the server's catalog knows. The offline and signed-out tests then clear it to reach
 * the fallback paths. The all and data helpers collect a flow while blocking; data takes the last
 * emission as a Success.
 */
package by.calritra.spotishkafly.data.api

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.PodcastModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.OfflineCollectionsPref
import by.calritra.spotishkafly.data.preferences.addDownloadedSong
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, album, artist and show jobs through Api against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiCatalogTest : WithSpotifyStandIn() {

    /**
     * A getter, so each use builds a new Api over the current application context.
     */
    private val api get() = Api(context)
    private val notSignedIn get() = context.getString(R.string.error_spotify_not_authenticated)

    @Before
    fun signIn() = SpotifySession.setSpDc(context, KNOWN_SP_DC)

    @Test
    fun albumSongsComeFromTheAlbumNamedExactlyByThatArtist() {
        // The search's top hit is "Night Roads Live"; the exact name wins.
        val responses = api.getAlbumSongs("Night Roads", "Nova Lane").all()
        // The flow emits Loading first, and its last emission holds the songs.
        assertTrue(responses.first() is Response.Loading)
        val songs = (responses.last() as Response.Success).data
        assertEquals(listOf("Midnight Drive", "Static Hearts", "Low Tide"), songs.map { it.title })
        assertEquals("Night Roads", songs[0].album)
        assertEquals("${standIn.baseUrl}/images/al1.png", songs[0].coverUri)
        assertTrue(songs[1].explicit)
        // A blank album name gives an empty list inside a Success, not an Error.
        assertEquals(emptyList<SongsModel>(), api.getAlbumSongs(" ", "Nova Lane").data())
    }

    @Test
    fun albumSongsWithoutTokenAreTheDownloadedOnesOfTheOfflineCopy() {
        // An empty sp_dc counts as signed out. getAlbumSongs then falls back to the offline
        // collection keyed album:<name>|<artist>.
        SpotifySession.setSpDc(context, "")
        val kept = SongsModel(2, "Static Hearts", "Night Roads", "Nova Lane", "", "")
        OfflineCollectionsPref.saveCollection(context, "album:Night Roads|Nova Lane", "Night Roads", "", "Nova Lane", false,
            listOf(SongsModel(1, "Midnight Drive", "Night Roads", "Nova Lane", "", ""), kept))
        addDownloadedSong(context, kept)
        // Only the collection's songs that are also downloaded come back. Midnight Drive was saved
        // in the collection but never downloaded.
        assertEquals(listOf(kept), api.getAlbumSongs("Night Roads", "Nova Lane").data())
        // With no offline copy of that album, the flow ends in the not-authenticated error string.
        assertEquals(Response.Error<List<SongsModel>>(notSignedIn), api.getAlbumSongs("Paper Moon", "Harbor Lights").all().last())
    }

    @Test
    fun artistOverviewIsFoundByNameWithItsThisIsPlaylist() {
        // With an empty id the artist is looked up by name, and the match ignores case: "nova
        // lane" finds "Nova Lane".
        val overview = api.getArtistOverview("nova lane", "").data()
        assertEquals("ar1", overview.spotifyId)
        assertEquals("Nova Lane", overview.name)
        // Sorted by play count; the header falls back to the avatar.
        assertEquals(listOf("Low Tide", "Midnight Drive", "Sunburn", "Static Hearts", "Midnight Drive (Live)"), overview.topTracks.map { it.track.title })
        assertEquals("${standIn.baseUrl}/images/ar1.png", overview.headerImageUrl)
        assertEquals(listOf("Night Roads Live", "Night Roads"), overview.popularReleases.map { it.name })
        assertEquals(listOf("Summer Tapes"), overview.appearsOn.map { it.name })
        assertEquals(listOf("Harbor Lights"), overview.relatedArtists.map { it.name })
        assertEquals("pl1", overview.featuredPlaylist?.spotifyId)
        assertEquals("This Is Nova Lane", overview.featuredPlaylist?.name)
        // With an empty name the id is used, and an unknown id ends in an Error carrying the
        // server's message text.
        assertEquals(Response.Error<Any>("Non existing id: 'nope'"), api.getArtistOverview("", "nope").all().last())
    }

    @Test
    fun artistSongsAreTopTracksWithTheArtistCoverWhereTheyHaveNone() {
        val songs = api.getArtistSongs("Harbor Lights").data()
        assertEquals(listOf("Sunburn", "Paper Moon", "Lanterns"), songs.map { it.title })
        // Sunburn has no cover of its own and takes the artist image, while Paper Moon below keeps
        // its album cover.
        assertEquals("${standIn.baseUrl}/images/ar2.png", songs[0].coverUri)
        assertEquals("${standIn.baseUrl}/images/al2.png", songs[1].coverUri)
        // When a track has several artists, they are joined into singer with a comma and a space.
        assertEquals("Harbor Lights, Nova Lane", songs[0].singer)
        // An unknown artist gives an empty list, not an Error.
        assertEquals(emptyList<SongsModel>(), api.getArtistSongs("Nobody Here").data())
    }

    @Test
    fun genreTileAndCategoryPlaylists() {
        // coverFor is a suspend call that matches the tile name to a playlist name regardless of
        // case. "chill evenings" gets an empty string, not null.
        assertEquals("${standIn.baseUrl}/images/pl3.png", runBlocking { BrowseTileImages.coverFor(context, "chill mornings") })
        assertEquals("", runBlocking { BrowseTileImages.coverFor(context, "chill evenings") })
        val entries = api.getCategoryPlaylists("Chill").data()
        assertEquals(listOf("pl3", "pl4"), entries.map { it.spotifyId })
        assertEquals(listOf("Chill Mornings", "Chill Evenings"), entries.map { it.name })
        assertEquals(context.getString(R.string.library_playlist), entries[1].subtitle)
        assertTrue(entries.all { it.isPlaylist })
    }

    @Test
    fun searchTracksAndEverything() {
        assertEquals(listOf("Midnight Drive", "Midnight Drive (Live)"), api.searchSongs("midnight").data().map { it.title })
        // An empty query still emits exactly two items: Loading, then a final one.
        assertEquals(2, api.searchSongs("").all().size)
        val found = api.searchEverything("night roads").data()
        assertEquals(listOf("Night Roads Live", "Night Roads"), found.albums.map { it.name })
        assertEquals(listOf("Quiet Hours: Night Roads"), found.episodes.map { it.title })
        assertTrue(found.songs.isEmpty() && found.artists.isEmpty() && found.shows.isEmpty())
        // A show is found through its publisher's name.
        assertEquals(listOf("Quiet Hours"), api.searchEverything("harbor radio").data().shows.map { it.name })
        // A blank query gives empty results inside a Success, not an Error.
        assertTrue(api.searchEverything(" ").data().albums.isEmpty())
    }

    @Test
    fun showAndItsEpisodes() {
        // getShow is a suspend call that returns the show directly, and null for an unknown id.
        assertEquals(PodcastModel("sh1", "Quiet Hours", "Harbor Radio", "${standIn.baseUrl}/images/sh1.png"), runBlocking { api.getShow("sh1") })
        assertNull(runBlocking { api.getShow("nope") })
        val episodes = api.getShowEpisodes("sh1").data()
        assertEquals(listOf("Quiet Hours: Night Roads", "Quiet Hours: Lanterns"), episodes.map { it.title })
        // Each episode's album field holds the show's name.
        assertEquals("Quiet Hours", episodes[1].album)
    }

    @Test
    fun withoutAKnownSpDcNothingIsFetched() {
        // An empty sp_dc and one the server doesn't know behave the same: the search ends in
        // Loading then Error, and getShow gives null.
        for (spDc in listOf("", "unknown-sp-dc")) {
            SpotifySession.setSpDc(context, spDc)
            assertEquals(listOf("Loading", "Error"), api.searchSongs("midnight").all().map { it.javaClass.simpleName })
            assertNull(runBlocking { api.getShow("sh1") })
        }
    }
}
