package com.fentarex.android

import android.content.Context
import android.os.Build
import com.fentarex.android.internal.MonitorScrubber
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side monitor. Delivers runtime errors, handled failures, and
 * feature-call events to the dashboard's Monitor capability.
 *
 *  1. Successful feature calls reported through [trackFeatureCall] are
 *     aggregated into one summary event per feature.
 *  2. Fully client-side: buffered and posted in batches on an interval.
 *  3. Wrap only calls you want visibility into with [track], or record
 *     instantly with [event].
 */
class FentarexMonitor(
    private val config: FentarexConfig,
    context: Context? = null,
    private val securityHeaders: () -> Map<String, String> = { emptyMap() }
) {
    private val appContext: Context? = context?.applicationContext
    private val sessionId: String = UUID.randomUUID().toString()
    private val platform: String = "android"

    private val maxBufferSize = 200
    private val breadcrumbCapacity = 100
    private val flagCapacity = 100
    private val maxErrorLen = 8000
    private val maxStackLen = 6000
    private val maxBreadcrumbsInPayload = 40
    private val maxFlagsInPayload = 40

    private val buffer = mutableListOf<Map<String, Any?>>()
    private val summaryBuffer = mutableMapOf<String, Int>()
    private val breadcrumbs = ArrayDeque<MonitorBreadcrumb>()
    private val flagBuffer = LinkedHashMap<String, String>()

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var globalHandlersInstalled = false

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var flushTimer: Job? = null

    // Computed once on first use. If there is no context or the package lookup fails, it stays
    // null and no app entry is sent.
    private val appInfo: Map<String, Any?>? by lazy { loadAppInfo() }

    init {
        flushTimer = scope.launch {
            while (isActive) {
                delay(15_000)
                flush()
            }
        }
    }

    /** Associate subsequent events with a (pseudonymous) user id. */
    fun setUserId(userId: String?) { currentUserId = userId }

    /**
     * Record an event for [featureName]. Failed events (`ok = false`) trigger
     * an immediate flush.
     */
    fun event(
        featureName: String,
        ok: Boolean,
        durationMs: Long? = null,
        error: String? = null,
        meta: Map<String, Any?>? = null,
    ) = push(featureName, ok, durationMs, error, meta, "event")

    /** Wrap a suspend call and record its duration. On failure, records an error event and rethrows. */
    suspend fun <T> track(
        featureName: String,
        meta: Map<String, Any?>? = null,
        block: suspend () -> T,
    ): T {
        // The duration uses wall-clock time, so it includes any suspension inside block.
        val start = System.currentTimeMillis()
        return try {
            block().also {
                push(featureName, true, System.currentTimeMillis() - start, null, meta, "track")
            }
        } catch (t: Throwable) {
            push(
                featureName, false, System.currentTimeMillis() - start,
                t.message, meta, "track", t
            )
            // Recording happens before the original throwable is rethrown. A cancelled block is
            // caught here too and recorded as a failure.
            throw t
        }
    }

    /**
     * Capture a handled error you choose to report. Optional [meta] maps are
     * passed through the scrubber.
     */
    fun capture(
        error: Throwable,
        featureName: String = "manual",
        meta: Map<String, Any?>? = null,
    ) = push(featureName, false, null, error.message, meta, "event", error)

    /**
     * Internal: tally a successful feature call. Folded into the next summary
     * event rather than sent individually.
     */
    internal fun trackFeatureCall(featureName: String) {
        synchronized(summaryBuffer) { summaryBuffer[featureName] = (summaryBuffer[featureName] ?: 0) + 1 }
    }

    fun breadcrumb(crumb: MonitorBreadcrumb) {
        synchronized(breadcrumbs) {
            // The trail is a ring of 100. The oldest crumb falls off once it is full.
            if (breadcrumbs.size >= breadcrumbCapacity) breadcrumbs.removeFirst()
            breadcrumbs.addLast(crumb)
        }
    }

    fun breadcrumbInfo(message: String) {
        breadcrumb(MonitorBreadcrumb(MonitorBreadcrumbCategory.INFO, MonitorScrubber.scrubText(message) ?: message))
    }

    fun breadcrumbNavigation(view: String) {
        breadcrumb(MonitorBreadcrumb(MonitorBreadcrumbCategory.NAVIGATION, view))
    }

    fun breadcrumbHttp(method: String, url: String, statusCode: Int? = null) {
        breadcrumb(
            MonitorBreadcrumb(
                MonitorBreadcrumbCategory.HTTP,
                "$method ${MonitorScrubber.scrubText(url) ?: url}",
                data = statusCode?.let { mapOf("status" to it.toString()) },
            )
        )
    }

    fun recordFlag(key: String, value: String) {
        synchronized(flagBuffer) {
            // Removing before re-inserting moves an existing key to the end of the LinkedHashMap's
            // insertion order. Eviction therefore drops the flag least recently recorded, not the
            // one first seen.
            flagBuffer.remove(key)
            flagBuffer[key] = value
            if (flagBuffer.size > flagCapacity) {
                // With capacity 100, recording a 101st distinct key evicts the oldest one.
                flagBuffer.keys.firstOrNull()?.let { flagBuffer.remove(it) }
            }
        }
    }

    /**
     * Install a JVM-wide handler that records fatal crashes and flushes
     * them synchronously before process death.
     */
    fun registerGlobalHandlers() {
        // Repeat calls return here, so the handler is never chained to itself.
        if (globalHandlersInstalled) return
        globalHandlersInstalled = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                push(
                    "unhandled", false, null,
                    throwable.message,
                    null, "global_error", throwable
                )
                // The crash is pushed first so it lands in this synchronous batch. The 2 s bound
                // keeps the dying process from hanging on the network.
                flushBlocking(2_000)
            } catch (_: Throwable) {
                // Never throw out of the crash handler.
            } finally {
                // This runs in finally, so the previous handler, and with it the normal crash
                // behaviour, still runs even if recording or flushing fails.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    private fun push(
        featureName: String, ok: Boolean, durationMs: Long?,
        error: String?, meta: Map<String, Any?>?, source: String,
        throwable: Throwable? = null,
    ) {
        // Trail/diagnostic context is attached only on failures and global
        // errors; it is snapshotted into the meta map.
        val isErrorContext = !ok || source == "global_error"
        // Caller meta is scrubbed before enrichment. The sdk, app and device entries added
        // afterwards overwrite any caller keys with those names.
        val safeMeta = MonitorScrubber.scrubMeta(meta)
        val enrichedMeta = enrichMeta(safeMeta, isErrorContext).toMutableMap()
        if (isErrorContext) {
            if (throwable != null) {
                // The stack is scrubbed first, then cut to 6000 characters. A scrubbed trace of
                // 9000 characters keeps only its first 6000.
                val frames = clamp(MonitorScrubber.scrubText(throwable.stackTraceToString().trim()), maxStackLen)
                if (!frames.isNullOrEmpty()) enrichedMeta["stack"] = frames
                enrichedMeta["errorType"] = throwable.javaClass.name
            }
            val encodedCrumbs = encodeBreadcrumbs()
            if (encodedCrumbs.isNotEmpty()) enrichedMeta["breadcrumbs"] = encodedCrumbs
            val encodedFlags = encodeFlags()
            if (encodedFlags.isNotEmpty()) enrichedMeta["flags"] = encodedFlags
        }
        synchronized(buffer) {
            // The buffer holds at most 200 events. When it is full, the oldest is dropped before
            // the new one is added, so bursts lose early events rather than recent ones.
            if (buffer.size >= maxBufferSize) buffer.removeAt(0)
            val item = buildMap<String, Any?> {
                put("featureName", featureName)
                put("ok", ok)
                if (durationMs != null) put("durationMs", durationMs)
                val e = clamp(MonitorScrubber.scrubText(error), maxErrorLen)
                if (e != null) put("error", e)
                put("source", source)
                put("platform", platform)
                currentUserId?.let { put("userId", it) }
                put("sessionId", sessionId)
                put("meta", enrichedMeta)
            }
            buffer.add(item)
        }
        // Any failed event triggers an out-of-band flush on top of the 15-second timer, so errors
        // go out without waiting for the next tick. A global error is left to the crash handler's
        // synchronous flush, which an out-of-band one would otherwise take it from.
        if (!ok && source != "global_error") scope.launch { flush() }
    }

    /**
     * Merge a device + app + SDK snapshot into outgoing meta. The device
     * model is added only when [includeContext] is set.
     */
    private fun enrichMeta(
        meta: Map<String, Any?>?, includeContext: Boolean,
    ): Map<String, Any?> {
        val out = (meta ?: emptyMap()).toMutableMap()
        out["sdk"] = mapOf("name" to "fentarex-android", "version" to "1.30.0-staging")
        appInfo?.let { out["app"] = it }
        config.environment?.takeIf { it.isNotEmpty() }?.let {
            // A caller-supplied environment in meta takes precedence over the configured one.
            if (!out.containsKey("environment")) out["environment"] = it
        }
        val device = mutableMapOf<String, Any?>(
            "os" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "locale" to localeTag(),
            "timezone" to TimeZone.getDefault().id
        )
        if (includeContext) device["model"] = Build.MODEL
        out["device"] = device
        return out
    }

    private fun encodeBreadcrumbs(): List<Map<String, Any?>> =
        synchronized(breadcrumbs) {
            // Keep only the most recent crumbs, in chronological order.
            val slice = if (breadcrumbs.size > maxBreadcrumbsInPayload)
                // With 100 stored crumbs, only the last 40 are sent, oldest first.
                breadcrumbs.toList().takeLast(maxBreadcrumbsInPayload)
            else
                breadcrumbs.toList()
            slice.map { it.toMap() }
        }

    private fun encodeFlags(): List<Map<String, String>> =
        synchronized(flagBuffer) {
            val items = flagBuffer.entries.toList()
            // Insertion order is preserved, so the 40 most recently recorded flags are sent.
            val slice = if (items.size > maxFlagsInPayload)
                items.takeLast(maxFlagsInPayload) else items
            slice.map { mapOf("key" to it.key, "value" to it.value) }
        }

    private fun localeTag(): String = try {
        // If the language tag cannot be produced, "und" is sent instead.
        Locale.getDefault().toLanguageTag()
    } catch (e: Exception) {
        "und"
    }

    private fun loadAppInfo(): Map<String, Any?>? {
        val ctx = appContext ?: return null
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode exists from API 28. Older devices fall back to the int
                // versionCode.
                pi.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION") pi.versionCode.toString()
            }
            mapOf(
                "version" to (pi.versionName ?: ""),
                "build" to build,
                "bundleId" to ctx.packageName
            )
        } catch (e: Exception) {
            null
        }
    }

    // For example, clamping a 9000-character error with max 8000 keeps characters 0 to 7999. A
    // null input stays null.
    private fun clamp(s: String?, max: Int): String? =
        if (s != null && s.length > max) s.substring(0, max) else s

    /** Flush buffered events to Fentarex immediately. */
    suspend fun flush() {
        // Summaries are drained into the buffer first so they ship in the same batch as pending
        // events.
        drainSummary()
        val events: List<Map<String, Any?>>
        synchronized(buffer) {
            if (buffer.isEmpty()) return
            // Copying and clearing under the lock means events pushed while the post is in flight
            // wait for the next flush instead of being sent twice.
            events = buffer.toList()
            buffer.clear()
        }
        postBatch(events)
    }

    /**
     * Best-effort synchronous drain at process death (called from the global
     * uncaught-exception handler). Waits for the network post, bounded and
     * swallowed, so the crash event goes out before the handler returns.
     */
    fun flushBlocking(timeoutMs: Long) {
        drainSummary()
        val events: List<Map<String, Any?>>
        synchronized(buffer) {
            if (buffer.isEmpty()) return
            events = buffer.toList()
            buffer.clear()
        }
        // Blocking socket I/O ignores cancellation, so the post runs on its own job and only the
        // wait for it is bounded. On timeout the handler returns while the post may still finish.
        val post = scope.launch { postBatch(events) }
        runBlocking { withTimeoutOrNull(timeoutMs) { post.join() } }
    }

    private fun drainSummary() {
        val snapshot: Map<String, Int>
        synchronized(summaryBuffer) {
            if (summaryBuffer.isEmpty()) return
            snapshot = summaryBuffer.toMap()
            summaryBuffer.clear()
        }
        synchronized(buffer) {
            for ((featureName, count) in snapshot) {
                // Counts of zero or less produce no summary event.
                if (count <= 0) continue
                val item = buildMap<String, Any?> {
                    put("featureName", featureName)
                    put("ok", true)
                    put("source", "feature_call_summary")
                    put("platform", platform)
                    currentUserId?.let { put("userId", it) }
                    put("sessionId", sessionId)
                    put("meta", enrichMeta(mapOf("calls" to count), false))
                }
                buffer.add(item)
            }
        }
    }

    private suspend fun postBatch(events: List<Map<String, Any?>>) {
        withContext(Dispatchers.IO) {
            try {
                if (events.isEmpty()) return@withContext
                val body = JSONObject().apply {
                    put("publishableKey", config.publishableKey)
                    put("events", JSONArray(events.map { toJsonObject(it) }))
                }
                val conn = (URL("${config.apiUrl}/api/sdk/monitor/events/batch").openConnection()
                        as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-Sdk-Version", "1.30.0-staging")
                    // Caller-supplied security headers.
                    for ((k, v) in securityHeaders()) setRequestProperty(k, v)
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // Reading responseCode completes the exchange. The status is never checked, so
                    // a rejected batch is dropped just like a failed one.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                // Monitoring must never crash the host app. Events are dropped.
            }
        }
    }

    internal fun destroy() {
        // Cancelling the timer stops periodic flushes. The final flush runs on a fresh scope that
        // is not tied to the cancelled job.
        flushTimer?.cancel()
        flushTimer = null
        CoroutineScope(Dispatchers.IO).launch { flush() }
    }

    /** JSON conversion handling nested Map/List values. */
    private fun toJsonObject(map: Map<String, Any?>): JSONObject =
        JSONObject().apply {
            for ((k, v) in map) put(k, toJsonValue(v))
        }

    private fun toJsonValue(v: Any?): Any = when (v) {
        // Null values become JSONObject.NULL, so the key is sent as an explicit JSON null instead
        // of being omitted.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            // Map keys are stringified because JSON object keys must be strings.
            for ((mk, mv) in v) put(mk.toString(), toJsonValue(mv))
        }
        is List<*> -> JSONArray(v.map { toJsonValue(it) })
        else -> v
    }
}
