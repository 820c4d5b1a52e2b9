// Shared by the stand-ins under stubs/ (it stands in for no service itself): starts and stops an HTTP
// server on 127.0.0.1 and writes a whole response, the same way for each stand-in.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An HTTP server on 127.0.0.1 at [port] (0: a free one), started, with [handlers] by path. */
fun startServer(port: Int, vararg handlers: Pair<String, (HttpExchange) -> Unit>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        for ((path, handler) in handlers) createContext(path) { exchange -> handler(exchange) }
        start()
    }

/** "http://127.0.0.1:<port>" of a started server. */
val HttpServer.localUrl: String get() = "http://127.0.0.1:${address.port}"

/** Answers with [status] and the whole [body] as [type] (no body when it is empty). */
fun HttpExchange.respond(status: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

/** A stand-in's server: start() binds [port] (0: a free one) with [handlers] and returns its base URL. */
abstract class StandInServer(private val port: Int = 0) {
    private var server: HttpServer? = null

    /** Where start() bound, e.g. "http://127.0.0.1:40123". */
    var baseUrl = ""
        private set

    /** The handlers by path. */
    protected abstract fun handlers(): List<Pair<String, (HttpExchange) -> Unit>>

    open fun start(): String {
        val http = startServer(port, *handlers().toTypedArray())
        server = http
        baseUrl = http.localUrl
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
