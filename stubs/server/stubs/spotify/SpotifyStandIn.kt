// Stand-in for the Spotify Web API and its token service (and YouTube's visitor-id request, which
// the app makes at start-up, and its search and player requests, whose streams StandInAudio serves), for runs and tests on this machine. It is not Spotify: it serves the small catalog in stubs/server/catalog.json over HTTP on 127.0.0.1
// in the Web API's JSON shapes. Pages hold at most the catalog's max_page_size items, so the small
// catalog still pages. Saved tracks and playlist items can be changed (kept while it runs), and the
// catalog's images (paths on the stand-in itself) are served as small solid-colour PNGs.
package stubs.spotify

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import stubs.youtube.StandInAudio
import stubs.StandInServer
import stubs.respond

/**
 * start() binds a free port (or [port]) and returns the base URL; the Web API is at base + "/v1",
 * the token service at base + "/get_access_token" (cookie sp_dc), the sign-in page at base + "/login".
 */
class SpotifyStandIn(catalogPath: String = "stubs/server/catalog.json", port: Int = 0) : StandInServer(port) {

    private class Failure(val status: Int, message: String) : Exception(message)

    private val catalog = Json.parseToJsonElement(File(catalogPath).readText()).jsonObject
    private val maxPageSize = catalog.getValue("max_page_size").jsonPrimitive.int
    private val tokens = ConcurrentHashMap<String, String>()

    /** Saved tracks, newest first, and each playlist's track ids, as changed while it runs. */
    private val savedTracks = catalog.getValue("library").jsonObject.ids("tracks").toMutableList()
    private val playlistItems = ConcurrentHashMap<String, MutableList<String>>()

    override fun handlers() = listOf("/" to ::handle, "/videoplayback" to StandInAudio::serve)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.trim('/') == "login") return login(exchange)
        if (exchange.requestURI.path.startsWith("/images/") && exchange.requestURI.path in imagePaths()) return image(exchange)
        val (status, body) = try {
            200 to route(exchange)
        } catch (failure: Failure) {
            failure.status to buildJsonObject {
                put("error", buildJsonObject { put("status", failure.status); put("message", failure.message) })
            }
        }
        exchange.respond(status, "application/json", body.toString().toByteArray())
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (path == listOf("get_access_token")) return token(exchange.requestHeaders.getFirst("Cookie").orEmpty())
        if (path == listOf("youtubei", "v1", "visitor_id")) {
            return buildJsonObject { put("responseContext", buildJsonObject { put("visitorData", UUID.randomUUID().toString()) }) }
        }
        if (path == listOf("youtubei", "v1", "search") || path == listOf("youtubei", "v1", "player")) {
            val body = Json.parseToJsonElement(exchange.requestBody.bufferedReader().readText()).jsonObject
            return if (path[2] == "search") youtubeSearch(body.text("query"), body.text("params") == "videos") else youtubePlayer(body.text("videoId"), exchange.requestHeaders.getFirst("Host"))
        }
        if (path.first() != "v1") throw Failure(404, "Service not found")
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = tokens[bearer] ?: throw Failure(401, "Invalid access token")
        val limit = query["limit"]?.toInt() ?: 20
        val offset = query["offset"]?.toInt() ?: 0
        val library = catalog.getValue("library").jsonObject
        // Only albums, artists, playlists and shows get an {id} route, so a lookup such as GET
        // /v1/tracks/{id} ends in the 404 below. The Web API answers that request with the track.
        val endpoint = path.drop(1).joinToString("/").replace(Regex("^(albums|artists|playlists|shows)/[^/]+"), "$1/{id}")
        if (exchange.requestMethod != "GET") return change(exchange.requestMethod, endpoint, path, query, user, exchange.requestBody.readBytes().decodeToString())
        return when (endpoint) {
            "search" -> search(query["q"].orEmpty(), query["type"].orEmpty(), limit, offset)
            "albums/{id}" -> album(find("albums", path[2]), withTracks = true)
            "artists/{id}" -> artist(find("artists", path[2]))
            "artists/{id}/top-tracks" -> buildJsonObject { put("tracks", JsonArray(topTracks(find("artists", path[2])))) }
            "artists/{id}/albums" -> page(artistAlbums(find("artists", path[2]), query["include_groups"].orEmpty()), limit, offset)
            "artists/{id}/related-artists" -> buildJsonObject {
                put("artists", JsonArray(find("artists", path[2]).ids("related").map { artist(find("artists", it)) }))
            }
            "playlists/{id}" -> playlist(find("playlists", path[2]))
            "playlists/{id}/tracks" -> page(items(find("playlists", path[2])).map { id ->
                buildJsonObject { put("track", track(find("tracks", id))) }
            }, limit, offset)
            "shows/{id}" -> show(find("shows", path[2]), withEpisodes = true)
            "me" -> user(find("users", user))
            "me/albums" -> page(library.ids("albums").map { id ->
                buildJsonObject { put("added_at", "2024-01-01T00:00:00Z"); put("album", album(find("albums", id), withTracks = false)) }
            }, limit, offset)
            "me/tracks" -> page(savedTracks.toList().map { id ->
                buildJsonObject { put("added_at", "2024-01-01T00:00:00Z"); put("track", track(find("tracks", id))) }
            }, limit, offset)
            "me/playlists" -> page(library.ids("playlists").map { playlist(find("playlists", it)) }, limit, offset)
            "me/shows" -> page(library.ids("shows").map { id ->
                buildJsonObject { put("added_at", "2024-01-01T00:00:00Z"); put("show", show(find("shows", id), withEpisodes = false)) }
            }, limit, offset)
            "me/audiobooks" -> page(library.ids("audiobooks").map { audiobook(find("audiobooks", it)) }, limit, offset)
            "browse/new-releases" -> buildJsonObject {
                put("albums", page(list("albums").sortedByDescending { it.text("release_date") }.map { album(it, withTracks = false) }, limit, offset))
            }
            "me/following" -> buildJsonObject { put("artists", page(library.ids("artists").map { artist(find("artists", it)) }, limit, offset)) }
            else -> throw Failure(404, "Service not found")
        }
    }

    /**
     * The sign-in page: GET shows the form; POST (username, password form fields) of a known
     * account sets its sp_dc cookie, anything else shows the form again with an error, status 401.
     */
    private fun login(exchange: HttpExchange) {
        val fields = exchange.requestBody.bufferedReader().readText().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val account = list("accounts").firstOrNull { exchange.requestMethod == "POST" && it.text("username") == fields["username"] && it.text("password") == fields["password"] }
        val form = "<form method=\"post\" action=\"/login\"><input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form>"
        val page = when {
            account != null -> "<p>Signed in</p>".also { exchange.responseHeaders.add("Set-Cookie", "sp_dc=${account.text("sp_dc")}; Path=/; HttpOnly") }
            exchange.requestMethod == "POST" -> "<p>Incorrect username or password</p>$form"
            else -> form
        }
        exchange.respond(if (account == null && exchange.requestMethod == "POST") 401 else 200, "text/html", "<html><body>$page</body></html>".toByteArray())
    }

    /**
     * PUT/DELETE me/tracks?ids=a,b saves or removes tracks; POST playlists/{id}/tracks {"uris": [...]}
     * appends to a playlist the user owns, DELETE with {"tracks": [{"uri": ...}]} removes every
     * occurrence. Unknown tracks are refused before anything changes.
     */
    private fun change(method: String, endpoint: String, path: List<String>, query: Map<String, String>, user: String, body: String): JsonElement {
        if (endpoint == "me/tracks" && method in listOf("PUT", "DELETE")) {
            val ids = query["ids"].orEmpty().split(',').filter { it.isNotBlank() }
            if (ids.isEmpty()) throw Failure(400, "Missing parameter ids")
            ids.forEach { find("tracks", it) }
            synchronized(savedTracks) {
                savedTracks.removeAll(ids)
                if (method == "PUT") savedTracks.addAll(0, ids)
            }
            return buildJsonObject { }
        }
        if (endpoint != "playlists/{id}/tracks" || method !in listOf("POST", "DELETE")) throw Failure(405, "Method not allowed")
        val playlist = find("playlists", path[2])
        if (playlist["owner"]?.jsonPrimitive?.content != user) throw Failure(403, "You cannot change a playlist you don't own")
        val request = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val uris = if (method == "POST") request["uris"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        else request["tracks"]?.jsonArray?.map { it.jsonObject.text("uri") }.orEmpty()
        if (uris.isEmpty()) throw Failure(400, "No tracks given")
        val ids = uris.map { find("tracks", it.removePrefix("spotify:track:")).text("id") }
        val items = playlistItems.getOrPut(playlist.text("id")) { playlist.ids("tracks").toMutableList() }
        synchronized(items) { if (method == "POST") items.addAll(ids) else items.removeAll(ids) }
        return buildJsonObject { put("snapshot_id", UUID.randomUUID().toString()) }
    }

    private fun items(playlist: JsonObject): List<String> =
        playlistItems[playlist.text("id")]?.let { synchronized(it) { it.toList() } } ?: playlist.ids("tracks")

    private fun imagePaths(): Set<String> = listOf("users", "artists", "albums", "playlists", "shows", "audiobooks")
        .flatMap { section -> list(section).mapNotNull { it["image"]?.jsonPrimitive?.content } }.toSet()

    /** A 64x64 PNG of one colour, the same for the same path on every run. */
    private fun image(exchange: HttpExchange) {
        val hue = (exchange.requestURI.path.hashCode() and 0xFFFF) / 65535f
        val picture = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = java.awt.Color.HSBtoRGB(hue, 0.6f, 0.8f)
        for (x in 0 until 64) for (y in 0 until 64) picture.setRGB(x, y, rgb)
        exchange.respond(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray())
    }

    /** Answers the token request for a known sp_dc cookie; a blank or unknown one is refused. */
    private fun token(cookie: String): JsonElement {
        val spDc = cookie.split(';').map { it.trim() }.firstOrNull { it.startsWith("sp_dc=") }?.removePrefix("sp_dc=").orEmpty()
        val session = list("sessions").firstOrNull { spDc.isNotBlank() && it.text("sp_dc") == spDc }
            ?: throw Failure(401, "Invalid sp_dc cookie")
        val token = UUID.randomUUID().toString()
        tokens[token] = session.text("user")
        return buildJsonObject {
            put("accessToken", token)
            put("accessTokenExpirationTimestampMs", System.currentTimeMillis() + 3_600_000)
            put("isAnonymous", false)
        }
    }

    /**
     * Items whose name (with their artists, owner or publisher) holds every word of q. Known types
     * give their own section; an unknown type value gives every section.
     */
    private fun search(q: String, type: String, limit: Int, offset: Int): JsonElement {
        if (q.isBlank()) throw Failure(400, "No search query")
        val known = listOf("track", "album", "artist", "playlist", "show", "episode")
        val types = type.split(',').filter { it.isNotBlank() }
        if (types.isEmpty()) throw Failure(400, "Missing parameter type")
        // A request that names any unknown type gets every section here. Spotify refuses an
        // invalid type with status 400.
        val wanted = if (types.all { it in known }) types else known
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        fun matches(vararg texts: String) = texts.joinToString(" ").lowercase().let { text -> words.all { it in text } }
        fun names(item: JsonObject, key: String, section: String) = item.ids(key).map { find(section, it).text("name") }
        return buildJsonObject {
            for (t in wanted) put("${t}s", page(when (t) {
                "track" -> list("tracks").filter { matches(it.text("name"), *names(it, "artists", "artists").toTypedArray()) }.map { track(it) }
                "album" -> list("albums").filter { matches(it.text("name"), *names(it, "artists", "artists").toTypedArray()) }.map { album(it, false) }
                "artist" -> list("artists").filter { matches(it.text("name")) }.map { artist(it) }
                "playlist" -> list("playlists").filter { matches(it.text("name")) }.map { playlist(it) }
                "show" -> list("shows").filter { matches(it.text("name"), it.text("publisher")) }.map { show(it, false) }
                else -> list("episodes").filter { matches(it.text("name")) }.map { episode(it) }
            }, limit, offset))
        }
    }

    /**
     * YouTube's search over the catalog's tracks (songs) and, for videos, its episodes too, by name
     * with artists or show: video "v<id>" each.
     */
    private fun youtubeSearch(q: String, videos: Boolean): JsonElement {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val texts = list("tracks").map { it.text("id") to (listOf(it.text("name")) + it.ids("artists").map { a -> find("artists", a).text("name") }) } +
            list("episodes").filter { videos }.map { it.text("id") to listOf(it.text("name"), find("shows", it.text("show")).text("name")) }
        val found = texts.filter { (_, names) -> words.isNotEmpty() && names.joinToString(" ").lowercase().let { text -> words.all { it in text } } }
        return buildJsonObject {
            put("contents", JsonArray(found.map { (id, names) ->
                buildJsonObject { put("videoId", "v$id"); put("title", names.first()); put("author", names.drop(1).joinToString(", ")) }
            }))
        }
    }

    /** A known video's audio streams (one per sample rate), served by StandInAudio at this server; an unknown one is unplayable. */
    private fun youtubePlayer(videoId: String, host: String): JsonElement {
        val id = videoId.removePrefix("v")
        val known = videoId.startsWith("v") && (list("tracks") + list("episodes")).any { it.text("id") == id }
        if (!known) return buildJsonObject { put("playabilityStatus", buildJsonObject { put("status", "ERROR") }) }
        return buildJsonObject {
            put("streamingData", buildJsonObject {
                put("adaptiveFormats", JsonArray(StandInAudio.SAMPLE_RATES.map { rate ->
                    buildJsonObject {
                        put("mimeType", "audio/wav")
                        put("bitrate", rate * 16)
                        // Every stream offered here is WAV, served by StandInAudio. YouTube's
                        // audio formats are MP4 or WebM, so the mimeType and url point to a format
                        // the real service does not give.
                        put("url", "http://$host/videoplayback?id=$videoId&rate=$rate&mime=audio%2Fwav")
                    }
                }))
            })
        }
    }

    /** Sorted by play count, highest first, at most 10. */
    private fun topTracks(artist: JsonObject): List<JsonElement> =
        list("tracks").filter { artist.text("id") in it.ids("artists") }
            .sortedByDescending { it["playcount"]?.jsonPrimitive?.long ?: 0 }.take(10).map { track(it) }

    /** appears_on: albums by others with a track of the artist; otherwise the artist's own albums. */
    private fun artistAlbums(artist: JsonObject, groups: String): List<JsonElement> {
        val id = artist.text("id")
        return list("albums").filter { album ->
            val own = id in album.ids("artists")
            if (groups == "appears_on") !own && album.ids("tracks").any { id in find("tracks", it).ids("artists") } else own
        }.map { album(it, withTracks = false) }
    }

    /** Pages asked for by limit hold at most max_page_size items; the lists inside an album or show hold all. */
    private fun page(items: List<JsonElement>, limit: Int, offset: Int, cap: Int = maxPageSize): JsonElement {
        // A limit above the cap is not refused here; the items are cut to the cap, yet "limit"
        // echoes the value that was asked for. The Web API refuses a limit above 50 with status
        // 400.
        if (limit < 1 || offset < 0) throw Failure(400, "Invalid limit or offset")
        // This paging object holds only items, total, limit and offset. Spotify's paging objects
        // also carry href, next and previous, so a client that pages by following next gets no
        // further link here.
        return buildJsonObject {
            put("items", JsonArray(items.drop(offset).take(minOf(limit, cap))))
            put("total", items.size)
            put("limit", limit)
            put("offset", offset)
        }
    }

    /**
     * The objects built here carry only id, name and images, and never the uri, type or href
     * fields that Spotify's objects always include. Any client code that reads those fields finds
     * them absent. An artist nested in an album or track also carries images here, which Spotify's
     * simplified artist object does not.
     */
    private fun artist(a: JsonObject): JsonObject = buildJsonObject { put("id", a.text("id")); put("name", a.text("name")); put("images", images(a)) }

    private fun user(u: JsonObject): JsonObject = buildJsonObject { put("id", u.text("id")); put("display_name", u.text("display_name")); put("images", images(u)) }

    private fun album(a: JsonObject, withTracks: Boolean): JsonObject = buildJsonObject {
        for (key in listOf("id", "name", "album_type", "release_date")) put(key, a.text(key))
        put("artists", JsonArray(a.ids("artists").map { artist(find("artists", it)) }))
        put("images", images(a))
        // An album's own tracks come without their album, as in the Web API.
        if (withTracks) put("tracks", page(a.ids("tracks").map { track(find("tracks", it), withAlbum = false) }, 50, 0, cap = 50))
    }

    private fun track(t: JsonObject, withAlbum: Boolean = true): JsonObject = buildJsonObject {
        put("id", t.text("id"))
        put("name", t.text("name"))
        put("artists", JsonArray(t.ids("artists").map { artist(find("artists", it)) }))
        if (withAlbum) put("album", album(find("albums", t.text("album")), withTracks = false))
        put("duration_ms", t.getValue("duration_ms"))
        put("explicit", t["explicit"] ?: JsonPrimitive(false))
    }

    private fun playlist(p: JsonObject): JsonObject = buildJsonObject {
        put("id", p.text("id"))
        put("name", p.text("name"))
        put("description", p["description"] ?: JsonNull)
        put("owner", p["owner"]?.let { user(find("users", it.jsonPrimitive.content)) } ?: JsonNull)
        put("images", images(p))
        put("tracks", buildJsonObject { put("total", items(p).size); put("href", "/v1/playlists/${p.text("id")}/tracks") })
    }

    private fun show(s: JsonObject, withEpisodes: Boolean): JsonObject = buildJsonObject {
        for (key in listOf("id", "name", "publisher")) put(key, s.text(key))
        put("images", images(s))
        if (withEpisodes) put("episodes", page(s.ids("episodes").map { episode(find("episodes", it)) }, 50, 0, cap = 50))
    }

    private fun audiobook(b: JsonObject): JsonObject = buildJsonObject {
        put("id", b.text("id"))
        put("name", b.text("name"))
        put("authors", JsonArray(b.ids("authors").map { buildJsonObject { put("name", it) } }))
        put("images", images(b))
    }

    private fun episode(e: JsonObject): JsonObject = buildJsonObject {
        put("id", e.text("id"))
        put("name", e.text("name"))
        put("images", images(find("shows", e.text("show"))))
        put("duration_ms", e.getValue("duration_ms"))
        put("explicit", e["explicit"] ?: JsonPrimitive(false))
    }

    private fun images(item: JsonObject) = JsonArray(listOfNotNull(item["image"]?.let { buildJsonObject { put("url", baseUrl + it.jsonPrimitive.content) } }))

    private fun list(section: String) = catalog.getValue(section).jsonArray.map { it.jsonObject }

    private fun find(section: String, id: String) = list(section).firstOrNull { it.text("id") == id } ?: throw Failure(404, "Non existing id: '$id'")

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun JsonObject.ids(key: String) = this[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
}

/** Runs the stand-in until the process ends: args are [port] [catalog path]; port 0 takes a free one. */
fun main(args: Array<String>) {
    val baseUrl = SpotifyStandIn(args.getOrElse(1) { "stubs/server/catalog.json" }, args.getOrElse(0) { "0" }.toInt()).start()
    println("Spotify stand-in at $baseUrl: -Dspotify.api.url=$baseUrl/v1 -Dspotify.token.url=$baseUrl/get_access_token -Dspotify.login.url=$baseUrl/login -Dyoutube.api.url=$baseUrl")
}
