// Stand-in for Spotify's canvas service (canvaz-cache), for runs on this machine. It is not Spotify:
// it answers the protobuf EntityCanvazRequest with the canvases listed in stubs/server/canvases.json
// (track id to a video path under this server) and serves those paths as video/mp4 from
// stubs/server/canvas/ when the file is there (404 otherwise).
package stubs.spotify

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StandInServer
import stubs.respond

/** start() binds a free port and returns the base URL (the app's spotify.canvas.url). */
class CanvasStandIn(dataPath: String = "stubs/server/canvases.json") : StandInServer() {

    private val canvases = Json.parseToJsonElement(File(dataPath).readText()).jsonObject.mapValues { it.value.jsonPrimitive.content }

    override fun handlers() = listOf("/" to ::handle)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val (status, body) = when {
            path == "canvaz-cache/v0/canvases" && exchange.requestMethod == "POST" ->
                if (exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").isBlank()) 401 to ByteArray(0)
                else 200 to answer(exchange.requestBody.readBytes())
            path.startsWith("canvas/") && File("stubs/server/$path").isFile -> 200 to File("stubs/server/$path").readBytes()
            else -> 404 to ByteArray(0)
        }
        exchange.respond(status, if (path.startsWith("canvas/")) "video/mp4" else "application/x-protobuf", body)
    }

    /** canvases (1) { id (1), url (2), entity_uri (5) } for each requested entity (1) { entity_uri (1) } that has one. */
    private fun answer(request: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (entity in fields(request)) {
            val uri = fields(entity).firstOrNull()?.decodeToString() ?: continue
            val video = canvases[uri.substringAfterLast(':')] ?: continue
            val canvas = ByteArrayOutputStream()
            field(canvas, 1, uri.substringAfterLast(':').toByteArray())
            field(canvas, 2, "$baseUrl/$video".toByteArray())
            field(canvas, 5, uri.toByteArray())
            field(out, 1, canvas.toByteArray())
        }
        return out.toByteArray()
    }

    private fun field(out: ByteArrayOutputStream, number: Int, bytes: ByteArray) {
        varint(out, (number shl 3 or 2).toLong())
        varint(out, bytes.size.toLong())
        out.write(bytes)
    }

    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (v >= 0x80) { out.write((v and 0x7F or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    /** The length-delimited fields' bytes, in order (the requests hold no other kind). */
    private fun fields(message: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        var i = 0
        fun read(): Int { var value = 0; var shift = 0; while (true) { val b = message[i++].toInt(); value = value or ((b and 0x7F) shl shift); if (b and 0x80 == 0) return value; shift += 7 } }
        while (i < message.size) {
            read()
            val length = read()
            result += message.copyOfRange(i, i + length)
            i += length
        }
        return result
    }
}
