// Stand-in for SpotiFLAC's device verification page, for runs and tests on this machine. It is not
// SpotiFLAC: its page on 127.0.0.1 has a button in place of the real check; the button asks the
// stand-in for a new signed session and hands its JSON to the app's page bridge (Android.onSession).
package stubs.spotiflac

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject
import stubs.StandInServer
import stubs.respond

/** start() binds a free port (or [port]) and returns the page's URL; POST base + "/session" issues a session. */
class SpotiflacVerifyStandIn(port: Int = 0) : StandInServer(port) {

    override fun handlers() = listOf("/" to ::handle)

    override fun start() = super.start() + "/verify"

    private fun handle(exchange: HttpExchange) {
        val (type, body) = when (exchange.requestURI.path) {
            "/session" -> "application/json" to JSONObject()
                .put("sessionId", UUID.randomUUID().toString())
                .put("sessionSecret", UUID.randomUUID().toString().replace("-", ""))
                .put("installId", UUID.randomUUID().toString())
                .put("expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString()).toString()
            else -> "text/html; charset=utf-8" to PAGE
        }
        exchange.respond(200, type, body.toByteArray())
    }

    private companion object {
        const val PAGE = """<!doctype html><html><body><button onclick="verify()">Verify</button><script>
function verify() { fetch('/session', {method: 'POST'}).then(r => r.text()).then(s => Android.onSession(s)); }
</script></body></html>"""
    }
}

fun main(args: Array<String>) {
    val url = SpotiflacVerifyStandIn(args.getOrElse(0) { "0" }.toInt()).start()
    println("SpotiFLAC verification stand-in at $url: -Dspotiflac.verify.url=$url")
}
