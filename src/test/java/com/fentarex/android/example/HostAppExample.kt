/*
 * Runs HostActivity end to end under Robolectric against a local in-process backend. Two documents
 * are registered, then the host is launched with the backend's URL and key. The test accepts each
 * consent screen through the page bridge and waits until the backend records the acceptance. It
 * then follows the portal's code link and finally sends one monitor event. Each step waits on the
 * previous callback or backend record, so the steps must run in this order.
 */
package com.fentarex.android.example

import android.content.Intent
import com.fentarex.android.FentarexConsentActivity
import com.fentarex.android.FentarexCustomerPortalActivity
import com.fentarex.android.answerLaunched
import com.fentarex.android.callBridge
import com.fentarex.android.idleUntil
import com.fentarex.android.navigate
import com.fentarex.android.pageLinks
import com.fentarex.android.stubs.StandInBackend
import com.fentarex.android.webView
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: [HostActivity] against the stand-in backend, through the consent gate, the
 * customer portal and the monitor. Run alone with `mvn test -Dtest=HostAppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    @Test
    fun run() = StandInBackend().use { backend ->
        backend.addDocument("terms", "terms-2024", version = "2024")
        // Both documents use the default enforcement "block" and are blocking, so the gate must
        // show both.
        backend.addDocument("privacy", "privacy-3", version = "3")
        val host = Robolectric.buildActivity(HostActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
                .putExtra(HostActivity.EXTRA_API_URL, backend.url)
                .putExtra(HostActivity.EXTRA_KEY, backend.publishableKey),
        ).setup().get()
        // Called before any acceptance, so it lists both documents, and its size sets how many
        // consent screens the loop answers.
        val required = runBlocking { host.consent.requiredConsents(host.auth) }
        println("Documents required: " + required.joinToString { "${it.docType} ${it.version} (${it.enforcement})" })

        // The gate opened on resume: the user accepts each page it shows.
        repeat(required.size) {
            // The shown screen's last loaded URL is the consent page it displayed.
            val page = answerLaunched(host, FentarexConsentActivity::class.java) { it.webView().callBridge("onAccept") }
                .let { shadowOf(it.webView()).lastLoadedUrl }
            // it is the 0-based pass index, so the second pass waits until more than one version
            // id is recorded.
            idleUntil { backend.acceptedBy("host-user-token").size > it }
            println("Accepted $page; the stand-in has recorded ${backend.acceptedBy("host-user-token").sorted()}")
        }
        // The gate's callback runs only after every required page has been answered.
        idleUntil { host.consentResult != null }

        // The launch runs in a coroutine; answerLaunched pumps the looper so it can start the
        // portal screen.
        host.onManageBillingClicked()
        answerLaunched(host, FentarexCustomerPortalActivity::class.java) { portal ->
            val url = shadowOf(portal.webView()).lastLoadedUrl
            println("Portal URL: $url")
            portal.webView().navigate(pageLinks(url).first { "code=" in it })
        }
        idleUntil { host.portalResult != null }

        // The event is only queued here; flush sends it.
        host.monitor.event("checkout", ok = false, error = "card declined", meta = mapOf("password" to "hunter2"))
        runBlocking { host.monitor.flush() }
        // Waits until the backend has stored a batch before printing the first one.
        idleUntil { backend.batches.isNotEmpty() }
        println("Monitor batch received by the stand-in: ${backend.batches.first()}")
    }
}
