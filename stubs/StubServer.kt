/*
 * Stand-in for the outside servers the app calls (not part of the app): one HTTP server on
 * 127.0.0.1. The app's Endpoints setting (system property peltalio.endpoint) turns a written URL
 * https://host/path into <endpoint>/host/path; this server hands each request to the stand-in
 * registered for that host. start() sets the property, so the app's calls land here.
 */
package com.peltalio.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/** One request as a stand-in sees it: path after the host, decoded query, raw body. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, val body: String, val headers: Map<String, String>)

/** status, body and its content type; location makes a redirect. */
class StubResponse(val status: Int, val body: ByteArray, val contentType: String = "application/json", val location: String? = null) {
    constructor(status: Int, body: String, contentType: String = "application/json") : this(status, body.toByteArray(Charsets.UTF_8), contentType)
}

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val hosts = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    /** The stand-in for one written host, e.g. "api.example". */
    fun register(host: String, handler: (StubRequest) -> StubResponse): StubServer { hosts[host] = handler; return this }

    fun start(): StubServer {
        server.createContext("/") { ex ->
            val parts = ex.requestURI.rawPath.removePrefix("/").split("/", limit = 2)
            val handler = hosts[parts[0]]
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val req = StubRequest(
                ex.requestMethod, "/" + parts.getOrElse(1) { "" }, query,
                ex.requestBody.readBytes().toString(Charsets.UTF_8),
                ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
            )
            val res = try {
                handler?.invoke(req) ?: StubResponse(404, """{"error":"no_stub"}""")
            } catch (e: Exception) {
                StubResponse(500, """{"error":"stub_failed"}""")
            }
            ex.responseHeaders.add("Content-Type", res.contentType)
            res.location?.let { ex.responseHeaders.add("Location", it) }
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
            ex.close()
        }
        server.start()
        System.setProperty("peltalio.endpoint", endpoint)
        return this
    }

    fun stop() {
        System.clearProperty("peltalio.endpoint")
        server.stop(0)
    }
}
