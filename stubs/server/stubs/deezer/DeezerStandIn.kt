// Stand-in for Deezer's sign-in service, for runs and tests on this machine. It is not Deezer: it
// serves a sign-in page on 127.0.0.1 and checks the posted account against its own list; a known
// account gets its session as the "arl" cookie, any other is refused with a message.
package stubs.deezer

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import stubs.StandInServer
import stubs.respond

/** start() binds a free port (or [port]) and returns the sign-in URL (GET: the page, POST: mail and password). */
class DeezerStandIn(port: Int = 0) : StandInServer(port) {

    /** mail to (password, arl). */
    private val accounts = mapOf(KNOWN_MAIL to (KNOWN_PASSWORD to "standin-arl"))

    override fun handlers() = listOf("/login" to ::handle)

    override fun start() = super.start() + "/login"

    private fun handle(exchange: HttpExchange) {
        val (status, body) = if (exchange.requestMethod == "POST") signIn(exchange) else 200 to PAGE
        exchange.respond(status, "text/html; charset=utf-8", body.toByteArray())
    }

    private fun signIn(exchange: HttpExchange): Pair<Int, String> {
        val form = exchange.requestBody.bufferedReader().readText().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val account = accounts[form["mail"]]
        if (account == null || account.first != form["password"]) return 403 to "Wrong email or password"
        exchange.responseHeaders.add("Set-Cookie", "arl=${account.second}; Path=/; HttpOnly")
        return 200 to "Signed in"
    }

    companion object {
        const val KNOWN_MAIL = "listener@standin.test"
        const val KNOWN_PASSWORD = "standin-password"

        private const val PAGE = """<!doctype html><html><body><form method="post" action="/login">
<input name="mail" type="email"><input name="password" type="password"><button>Log in</button></form></body></html>"""
    }
}

fun main(args: Array<String>) {
    val url = DeezerStandIn(args.getOrElse(0) { "0" }.toInt()).start()
    println("Deezer sign-in stand-in at $url: -Ddeezer.login.url=$url")
}
