/*
 * Stands up a local HTTP server for tests, points the app's server URL property at it, scripts a
 * reply per route and logs each request. Tests set replies with answer, run app code, then use
 * waitFor and read calls or bodiesOf. close stops the server and clears the property.
 */
package uz.mpos.smsrelay

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * The gateway server played on 127.0.0.1 and reached through the app's server setting: answers each
 * "METHOD path" (or "METHOD path?query") as set, 404 otherwise, and records every request.
 */
class TestServer : AutoCloseable {
    data class Call(val route: String, val auth: String?, val body: String)

    val calls = CopyOnWriteArrayList<Call>()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, and the server starts as soon as the object is
     * built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()
            val route = "${exchange.requestMethod} $path$query"
            calls += Call(route, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString())
            // A reply set for the full route with its query wins, then one for method and path
            // alone, so GET /a?x=1 falls back to GET /a.
            val (code, body) = answers[route] ?: answers["${exchange.requestMethod} $path"] ?: (404 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        // This runs after the server field is set, so the bound port is already known.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
    }

    fun answer(route: String, code: Int, body: String = "{}") {
        answers[route] = code to body
    }

    fun bodiesOf(route: String) = calls.filter { it.route == route }.map { it.body }

    override fun close() {
        server.stop(0)
        System.clearProperty(ApiClient.SERVER_URL_PROPERTY)
    }

    companion object {
        /** Points the app at a port where nothing listens. */
        fun unreachable() = System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:9/")

        /** Runs the main looper until [done] holds; the network calls run on their own threads. */
        fun waitFor(done: () -> Boolean) {
            // Polls every 10 ms and gives up with a failed check after ten seconds.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
            }
        }
    }
}
