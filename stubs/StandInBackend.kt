// Stand-in for the Fentarex backend, which can't be had here: a small working replacement on the
// JDK's own HTTP server, listening on 127.0.0.1, for the SDK's tests and example. It serves the
// five endpoints the SDK calls (consent required/accept, portal initiate, monitor batches, the
// feature event stream) and its own tiny consent and portal pages.
package com.fentarex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an in-memory HTTP server on the loopback address, on a free port when port is 0, which
 * registers its routes and starts when constructed and stops on close. Any non-empty bearer token
 * sent with the matching publishable key counts as a user, and required lists each added document
 * that token has not yet accepted. Monitor batches and stream queries are kept for tests to read.
 * publish queues a server-sent-event frame for each open stream; a stream writes a comment
 * heartbeat after each second with no frame, until dropStreams ends it.
 */
class StandInBackend(val publishableKey: String = "pk_test_standin", port: Int = 0) : Closeable {
    /** A consent document version that every user must accept. */
    class Document(
        val docType: String,
        val versionId: String,
        val version: String,
        val enforcement: String,
        val blocking: Boolean,
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val documents = CopyOnWriteArrayList<Document>()
    /** Accepted version ids per access token. */
    private val accepted = ConcurrentHashMap<String, MutableSet<String>>()
    /** Open portal sessions: id to (callback scheme, code). */
    private val portalSessions = ConcurrentHashMap<String, Pair<String, String>>()
    /** Every monitor batch received, oldest first. */
    val batches = CopyOnWriteArrayList<JSONObject>()
    /** The query of every event stream opened, oldest first. */
    val streamQueries = CopyOnWriteArrayList<Map<String, String>>()
    private val openStreams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
        route("/v1/sdk/consent/required", ::required)
        route("/v1/sdk/consent/accept", ::accept)
        route("/consent/", ::consentPage)
        route("/api/sdk/paywall/portal-initiate", ::portalInitiate)
        route("/portal/", ::portalPage)
        route("/api/sdk/monitor/events/batch", ::monitorBatch)
        route("/api/sdk/features/stream", ::stream)
        server.start()
    }

    fun addDocument(
        docType: String, versionId: String, version: String = "1",
        enforcement: String = "block", blocking: Boolean = true,
    ) { documents += Document(docType, versionId, version, enforcement, blocking) }

    /** The version ids that [accessToken]'s user has accepted. */
    fun acceptedBy(accessToken: String): Set<String> = accepted[accessToken].orEmpty()

    /** Sends [event] with [data] to every open event stream. */
    fun publish(event: String, data: JSONObject) {
        val frame = "event: $event\ndata: $data\n\n"
        openStreams.forEach { it.put(frame) }
    }

    /** Closes every open event stream from the server side. */
    fun dropStreams() = openStreams.forEach { it.put(DROP) }

    override fun close() {
        dropStreams()
        server.stop(0)
    }

    private fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try { handler(ex) } catch (e: Exception) { respond(ex, 500, JSONObject().put("error", e.toString())) } finally { ex.close() }
        }
    }

    private fun required(ex: HttpExchange) {
        val token = consentCaller(ex) ?: return
        val done = acceptedBy(token)
        val list = JSONArray()
        for (d in documents) if (d.versionId !in done) list.put(JSONObject()
            .put("doc_type", d.docType).put("version_id", d.versionId).put("version", d.version)
            .put("enforcement", d.enforcement).put("blocking", d.blocking)
            .put("url", "$url/consent/${d.versionId}").put("consent_url", "$url/consent/${d.versionId}"))
        respond(ex, 200, JSONObject().put("required", list))
    }

    private fun accept(ex: HttpExchange) {
        val token = consentCaller(ex) ?: return
        val versionId = JSONObject(ex.requestBody.reader().readText()).optString("document_version_id")
        if (documents.none { it.versionId == versionId && versionId.isNotEmpty() }) {
            respond(ex, 404, JSONObject().put("error", "unknown document version"))
            return
        }
        accepted.getOrPut(token) { ConcurrentHashMap.newKeySet() } += versionId
        respond(ex, 200, JSONObject().put("accepted", versionId))
    }

    /** The bearer token when it and X-Publishable-Key are valid; otherwise answers 401 and gives null. */
    private fun consentCaller(ex: HttpExchange): String? =
        caller(ex, ex.requestHeaders.getFirst("X-Publishable-Key"))

    private fun caller(ex: HttpExchange, key: String?): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty() || key != publishableKey) {
            respond(ex, 401, JSONObject().put("error", "invalid bearer or publishable key"))
            return null
        }
        return token
    }

    private fun consentPage(ex: HttpExchange) {
        val doc = documents.firstOrNull { it.versionId == ex.requestURI.path.removePrefix("/consent/") }
            ?: return respond(ex, 404, JSONObject().put("error", "unknown document version"))
        page(ex, "<h1>${doc.docType} ${doc.version}</h1>" +
            "<button onclick=\"FentarexAndroid.onAccept()\">Accept</button>" +
            "<button onclick=\"FentarexAndroid.onDecline()\">Decline</button>")
    }

    private fun portalInitiate(ex: HttpExchange) {
        val query = query(ex)
        caller(ex, query["key"]) ?: return
        val id = UUID.randomUUID().toString()
        portalSessions[id] = (query["callback_scheme"] ?: "") to UUID.randomUUID().toString()
        respond(ex, 200, JSONObject().put("hosted_url", "$url/portal/$id"))
    }

    private fun portalPage(ex: HttpExchange) {
        val (scheme, code) = portalSessions[ex.requestURI.path.removePrefix("/portal/")]
            ?: return respond(ex, 404, JSONObject().put("error", "unknown portal session"))
        page(ex, "<h1>Customer portal</h1>" +
            "<a href=\"$scheme://portal?code=$code\">Back to the app</a> " +
            "<a href=\"$scheme://portal?event=account_revoked\">Delete my account</a>")
    }

    private fun monitorBatch(ex: HttpExchange) {
        val batch = JSONObject(ex.requestBody.reader().readText())
        if (batch.optString("publishableKey") != publishableKey) {
            respond(ex, 401, JSONObject().put("error", "invalid publishable key"))
            return
        }
        batches += batch
        respond(ex, 202, JSONObject().put("received", batch.getJSONArray("events").length()))
    }

    private fun stream(ex: HttpExchange) {
        val query = query(ex)
        if (query["key"] != publishableKey) {
            respond(ex, 401, JSONObject().put("error", "invalid publishable key"))
            return
        }
        val queue = LinkedBlockingQueue<String>()
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        openStreams += queue
        streamQueries += query
        try {
            val out = ex.responseBody
            var frame: String? = ":\n"
            while (frame != DROP) {
                out.write((frame ?: ":\n").toByteArray())
                out.flush()
                frame = queue.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS)
            }
        } catch (_: Exception) {
            // The client went away.
        } finally {
            openStreams -= queue
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }

    private fun page(ex: HttpExchange, body: String) {
        val html = "<!DOCTYPE html><html><body>$body</body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, html.size.toLong())
        ex.responseBody.write(html)
    }

    private fun respond(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        const val DROP = "\u0000drop"
        const val HEARTBEAT_MS = 1_000L
    }
}
