package com.fentarex.android

import com.fentarex.android.internal.MonitorScrubber
import com.fentarex.android.stubs.StandInBackend
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FentarexMonitorTest {
    private val backend = StandInBackend()
    private val monitor = FentarexMonitor(
        FentarexConfig(publishableKey = backend.publishableKey, apiUrl = backend.url, environment = "staging"),
        RuntimeEnvironment.getApplication(),
    )

    @After
    fun stopBackend() = backend.close()

    /** The events the stand-in has received so far, once there are at least [count]. */
    private fun received(count: Int): List<JSONObject> {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val events = backend.batches.flatMap { b -> b.getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } } }
            if (events.size >= count) return events
            check(System.currentTimeMillis() < end) { "the stand-in received ${events.size} of $count events" }
            Thread.sleep(20)
        }
    }

    /** Runs [target]'s crash handler on this thread, with [previous] as the handler it chains to. */
    private fun crash(target: FentarexMonitor, previous: Thread.UncaughtExceptionHandler) {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            target.registerGlobalHandlers()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun failedEventAndCaptureArePostedAtOnceScrubbedAndEnriched() {
        monitor.setUserId("u-1")
        monitor.breadcrumbNavigation("Checkout")
        monitor.recordFlag("new_checkout", "on")
        monitor.event("checkout", ok = false, error = "declined for Bearer abc123",
            meta = mapOf("password" to "hunter2", "note" to "sent Bearer abc123", "step" to 3))
        monitor.capture(IllegalStateException("sync failed"), featureName = "sync")

        val (event, captured) = received(2).sortedBy { it.getString("featureName") }
        assertEquals(false, event.getBoolean("ok"))
        assertEquals("declined for [REDACTED]", event.getString("error"))
        assertEquals("u-1", event.getString("userId"))
        val meta = event.getJSONObject("meta")
        assertEquals("[REDACTED]", meta.getString("password"))
        assertEquals("sent [REDACTED]", meta.getString("note"))
        assertEquals(3, meta.getInt("step"))
        assertEquals("[\"password\"]", meta.getJSONArray("_fentarex_redacted").toString())
        assertEquals("staging", meta.getString("environment"))
        assertEquals("Checkout", meta.getJSONArray("breadcrumbs").getJSONObject(0).getString("message"))
        assertEquals("on", meta.getJSONArray("flags").getJSONObject(0).getString("value"))

        assertEquals("sync", captured.getString("featureName"))
        assertEquals(IllegalStateException::class.java.name, captured.getJSONObject("meta").getString("errorType"))
        assertTrue(captured.getJSONObject("meta").getString("stack").contains("sync failed"))
        assertEquals(event.getString("sessionId"), captured.getString("sessionId"))
    }

    @Test
    fun trackSendsDurationOnFlushAndRecordsAThrowingBlock() {
        assertEquals("loaded", runBlocking { monitor.track("load") { delay(20); "loaded" } })
        runBlocking { monitor.flush() }
        val loaded = received(1).single()
        assertEquals("track", loaded.getString("source"))
        assertTrue(loaded.getBoolean("ok"))
        assertTrue(loaded.getLong("durationMs") >= 20)

        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking { monitor.track<Unit>("save") { throw IllegalStateException("disk full") } }
        }
        assertEquals("disk full", thrown.message)
        val saved = received(2).last()
        assertFalse(saved.getBoolean("ok"))
        assertEquals("disk full", saved.getString("error"))
    }

    @Test
    fun uncaughtExceptionIsPostedBeforeThePreviousHandlerRuns() {
        var postedBeforePrevious: Boolean? = null
        crash(monitor) { _, _ -> postedBeforePrevious = backend.batches.isNotEmpty() }
        assertEquals(true, postedBeforePrevious)
        val crash = received(1).single()
        assertEquals("global_error", crash.getString("source"))
        assertEquals("crash", crash.getString("error"))
    }

    @Test
    fun crashHandlerWaitsAtMostTwoSecondsForABackendThatNeverAnswers() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val crashMonitor = FentarexMonitor(
                FentarexConfig(publishableKey = backend.publishableKey, apiUrl = "http://127.0.0.1:${silent.localPort}"),
                RuntimeEnvironment.getApplication(),
            )
            val started = System.currentTimeMillis()
            crash(crashMonitor) { _, _ -> }
            assertTrue(System.currentTimeMillis() - started < 5_000)
        }
    }

    @Test
    fun scrubberRedactsKeysByWholeSegment() {
        for (key in listOf("user_key", "api-key", "X-Auth-Token", "Password")) assertTrue(key, MonitorScrubber.isPiiKey(key))
        for (key in listOf("keyboard", "monkey", "step")) assertFalse(key, MonitorScrubber.isPiiKey(key))
    }

    @Test
    fun scrubberRedactsSecretShapedValues() {
        val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl"
        assertEquals("card [REDACTED], [REDACTED] and [REDACTED]",
            MonitorScrubber.scrubText("card 4111 1111 1111 1111, 5500000000000004 and 378282246310005"))
        assertEquals("token [REDACTED] key [REDACTED]", MonitorScrubber.scrubText("token $jwt key sk_live_abcdefghijklmnop1234"))
        assertEquals("order 4111-1111 of 12", MonitorScrubber.scrubText("order 4111-1111 of 12"))
    }

    @Test
    fun scrubberCutsDeepNestingAndKeepsTheInput() {
        var deep: Map<String, Any?> = mapOf("secret" to "x")
        repeat(10) { deep = mapOf("level" to deep) }
        val input = mapOf("token" to "t", "deep" to deep, "list" to listOf(mapOf("token" to "u")))
        val scrubbed = MonitorScrubber.scrubMeta(input)!!
        var level = scrubbed["deep"] as Map<*, *>
        repeat(8) { level = level["level"] as Map<*, *> }
        assertEquals(mapOf("level" to mapOf("_fentarex_depth_exceeded" to true)), level)
        assertEquals(listOf(mapOf("token" to "[REDACTED]")), scrubbed["list"])
        assertEquals(listOf("token", "token"), scrubbed["_fentarex_redacted"])
        assertEquals("t", input["token"])
    }
}
