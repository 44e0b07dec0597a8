package com.fentarex.android

import com.fentarex.android.internal.FentarexEventStream
import com.fentarex.android.stubs.StandInBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FentarexEventStreamTest {
    private val backend = StandInBackend()
    private val received = LinkedBlockingQueue<Map<String, Any?>>()
    private val stream = FentarexEventStream(backend.url, backend.publishableKey, "instance-1", "1.30.0-staging", "staging")
        .apply { on("flag_updated") { received.put(it) } }

    @After
    fun stopAll() {
        stream.stop()
        backend.close()
    }

    /** The query of the [count]th stream the stand-in opened, once it is open. */
    private fun awaitStream(count: Int): Map<String, String> {
        val end = System.currentTimeMillis() + 10_000
        while (backend.streamQueries.size < count) {
            check(System.currentTimeMillis() < end) { "stream $count was not opened" }
            Thread.sleep(20)
        }
        return backend.streamQueries[count - 1]
    }

    private fun publishFlag(key: String) = backend.publish("flag_updated", JSONObject().put("key", key).put("rule", JSONObject().put("pct", 50)))

    @Test
    fun startDispatchesPublishedEventsToTheirHandlers() {
        stream.start("u1")
        val query = awaitStream(1)
        assertEquals("u1", query["userId"])
        assertEquals("staging", query["environment"])
        backend.publish("unhandled_event", JSONObject().put("key", "ignored"))
        publishFlag("new_checkout")
        assertEquals(mapOf("key" to "new_checkout", "rule" to mapOf("pct" to 50)), received.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun reconnectsAfterTheServerDropsTheStream() {
        stream.start("u1")
        awaitStream(1)
        backend.dropStreams()
        assertEquals("u1", awaitStream(2)["userId"])
        publishFlag("after_reconnect")
        assertEquals("after_reconnect", received.poll(10, TimeUnit.SECONDS)?.get("key"))
    }

    @Test
    fun ensureStartedWithoutUserOpensAnAnonymousStream() {
        stream.ensureStarted(null)
        val query = awaitStream(1)
        assertFalse(query.containsKey("userId"))
        assertEquals("instance-1", query["instance_id"])
    }

    @Test
    fun nothingIsDispatchedAfterStop() {
        stream.start("u1")
        awaitStream(1)
        stream.stop()
        publishFlag("too_late")
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS))
        assertEquals(1, backend.streamQueries.size)
    }
}
