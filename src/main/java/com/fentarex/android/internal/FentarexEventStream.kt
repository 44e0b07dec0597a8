package com.fentarex.android.internal

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Server-Sent-Events client for `/api/sdk/features/stream`. Holds one
 * connection at a time; lines starting with `:` are ignored, and a read that
 * stays silent longer than [readTimeoutMs] errors out and reconnects.
 * Reconnects use a capped, jittered backoff.
 */
class FentarexEventStream(
    private val apiUrl: String,
    private val publishableKey: String,
    private val instanceId: String,
    private val sdkVersion: String,
    private val environment: String?,
    private val securityHeaders: () -> Map<String, String> = { emptyMap() },
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val handlers = mutableMapOf<String, (Map<String, Any?>) -> Unit>()
    @Volatile private var userId: String? = null
    @Volatile private var running = false
    // Bumped by every open() and stop(); a connect loop or pending reconnect whose captured value
    // no longer matches exits without further work.
    @Volatile private var generation = 0
    @Volatile private var attempt = 0
    private var connectJob: Job? = null
    @Volatile private var activeConn: HttpURLConnection? = null

    private val backoffSeconds = intArrayOf(1, 2, 5, 10, 30)
    // Read timeout (ms). A blocked read (silent server / dead socket) errors
    // out within this bound and the stream reconnects.
    private val readTimeoutMs = 60000

    fun on(event: String, handler: (Map<String, Any?>) -> Unit) {
        handlers[event] = handler
    }

    /** Open (or re-open for a new user). Idempotent per user. */
    @Synchronized
    fun start(userId: String) {
        if (userId.isEmpty()) return
        // Same user while already running is a no-op, so repeated calls keep the existing
        // connection.
        if (running && this.userId == userId) return
        this.userId = userId
        running = true
        open()
    }

    /**
     * Opens the stream for [userId], or anonymously (no userId in the URL)
     * when it is null or empty. While running, a different non-empty userId
     * re-opens the stream; anything else is a no-op.
     */
    @Synchronized
    fun ensureStarted(userId: String?) {
        // An empty string is treated the same as null, giving an anonymous stream.
        val uid = if (!userId.isNullOrEmpty()) userId else null
        if (running) {
            if (uid != null && uid != this.userId) {
                this.userId = uid
                open()
            }
            return
        }
        this.userId = uid
        running = true
        open()
    }

    @Synchronized
    fun stop() {
        // Bumping the generation makes any in-flight connect or scheduled retry see a mismatch and
        // stop.
        generation++
        running = false
        userId = null
        connectJob?.cancel()
        connectJob = null
        disconnectActive()
    }

    private fun open() {
        generation++
        attempt = 0
        connectJob?.cancel()
        disconnectActive()
        // The coroutine captures the new generation; older loops detect the change and end.
        connectJob = scope.launch { connect(generation) }
    }

    // Forces a blocked read in readLine() to error so the loop reconnects.
    private fun disconnectActive() {
        try { activeConn?.disconnect() } catch (e: Exception) {}
        activeConn = null
    }

    private suspend fun connect(gen: Int) {
        if (!running || gen != generation) return
        var conn: HttpURLConnection? = null
        try {
            val q = StringBuilder()
            q.append("key=").append(enc(publishableKey))
            // Read at connect time, so reconnects pick up the current user.
            userId?.let { q.append("&userId=").append(enc(it)) }
            q.append("&instance_id=").append(enc(instanceId))
            q.append("&sdk_platform=android")
            q.append("&sdk_version=").append(enc(sdkVersion))
            environment?.let { q.append("&environment=").append(enc(it)) }
            conn = withContext(Dispatchers.IO) {
                (URL("$apiUrl/api/sdk/features/stream?${q}").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("X-Sdk-Version", sdkVersion)
                    // Caller-supplied security headers.
                    for ((name, value) in securityHeaders()) setRequestProperty(name, value)
                    connectTimeout = 15000
                    readTimeout = readTimeoutMs
                }
            }
            // A newer open() or stop() happened while connecting; the finally block disconnects
            // this unused connection.
            if (gen != generation) return
            activeConn = conn
            val status = withContext(Dispatchers.IO) { conn.responseCode }
            if (status != 200) { scheduleReconnect(gen); return }
            // A successful response resets the backoff so the next drop retries from the 1 s step.
            attempt = 0
            val reader = withContext(Dispatchers.IO) { BufferedReader(InputStreamReader(conn.inputStream)) }
            var event: String? = null
            val data = StringBuilder()
            reader.use { r ->
                while (running && gen == generation) {
                    // Null means the server closed the stream; the loop ends and a reconnect is
                    // scheduled.
                    val line = withContext(Dispatchers.IO) { r.readLine() } ?: break
                    when {
                        // A blank line ends an event; it is dispatched only when both a name and
                        // data were seen, then both are reset.
                        line.isEmpty() -> { if (event != null && data.isNotEmpty()) dispatch(event!!, data.toString()); event = null; data.setLength(0) }
                        line.startsWith(":") -> { /* heartbeat */ }
                        line.startsWith("event:") -> event = line.substring(6).trim()
                        // Several data lines are appended with no separator between them.
                        line.startsWith("data:") -> data.append(line.substring(5).trim())
                    }
                }
            }
            scheduleReconnect(gen)
        } catch (e: CancellationException) {
        } catch (e: Exception) {
            // Read timeouts and I/O errors land here; cancellation from stop() or open() skips
            // rescheduling.
            scheduleReconnect(gen)
        } finally {
            // Clear only if still ours, since a newer connection may already be registered.
            if (activeConn === conn) activeConn = null
            // NonCancellable lets the disconnect run even when the job was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    conn?.disconnect()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun dispatch(event: String, raw: String) {
        // Events without a handler are dropped; bad JSON or handler exceptions are swallowed.
        val handler = handlers[event] ?: return
        try {
            handler(jsonToMap(JSONObject(raw)))
        } catch (e: Exception) {
        }
    }

    private fun scheduleReconnect(gen: Int) {
        if (!running || gen != generation) return
        // The index is capped at the last step, so with jitter the delay falls in 250–1249 ms on
        // the first retry and 250–30249 ms from the fifth on.
        val base = backoffSeconds[minOf(attempt, backoffSeconds.size - 1)]
        attempt++
        // 250ms floor plus a random share of the current backoff step.
        val delayMs = 250L + (base * 1000 * Random.nextDouble()).toLong()
        scope.launch {
            delay(delayMs)
            if (running && gen == generation) connect(gen)
        }
    }

    /**
     * Deliver a named event + JSON payload straight to the registered handler.
     * Internal; not part of the public API.
     */
    internal fun debugEmit(event: String, data: Map<String, Any?>) {
        // Round-trip through JSONObject so nested maps/arrays parse exactly like
        // a real wire event.
        dispatch(event, JSONObject(data).toString())
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun jsonToMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        for (key in obj.keys()) {
            val v = obj.get(key)
            map[key] = when (v) {
                is JSONObject -> jsonToMap(v)
                // Nested JSONArray values are left as JSONArray, not converted.
                JSONObject.NULL -> null
                else -> v
            }
        }
        return map
    }
}
