package com.fentarex.android

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.fentarex.android.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FentarexCustomerPortalTest {
    private val backend = StandInBackend()
    private val context = RuntimeEnvironment.getApplication()
    private val auth = TestAuth()
    private val results = mutableListOf<CustomerPortalResult>()
    private lateinit var launcher: ActivityResultLauncher<Intent>

    @After
    fun stopBackend() = backend.close()

    private fun portal(scheme: String = "myapp", key: String = backend.publishableKey, apiUrl: String = backend.url) =
        FentarexCustomerPortal(FentarexConfig(publishableKey = key, apiUrl = apiUrl, callbackScheme = scheme), context)

    /** A host activity that registers the portal launcher in onCreate, as a host app does. */
    private fun host(portal: FentarexCustomerPortal): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        launcher = portal.registerLauncher(controller.get(), auth) { results += it }
        return controller.start().resume().get()
    }

    /** Opens the portal from [host] and returns the intent it launched. */
    private fun open(host: ComponentActivity, portal: FentarexCustomerPortal): Intent {
        runBlocking { portal.openCustomerPortal(auth, launcher) }
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    private val portalPage = "https://portal.example/p/1"

    /** The portal screen showing [portalPage], with "myapp" as its callback scheme. */
    private fun screen() = Robolectric.buildActivity(
        FentarexCustomerPortalActivity::class.java,
        Intent(context, FentarexCustomerPortalActivity::class.java)
            .putExtra("fentarex_portal_url", portalPage).putExtra("fentarex_portal_callback_scheme", "myapp"),
    ).setup().get()

    private fun assertResult(screen: Activity, code: String?, event: String?) {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(code, shadowOf(screen).resultIntent.getStringExtra("fentarex_portal_code"))
        assertEquals(event, shadowOf(screen).resultIntent.getStringExtra("fentarex_portal_event"))
    }

    private fun assertCancelled(screen: Activity) {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun portalActivityLoadsItsUrl() {
        assertEquals(portalPage, shadowOf(screen().webView()).lastLoadedUrl)
    }

    @Test
    fun openCustomerPortalLaunchesTheHostedPortalWithTheCallbackScheme() {
        val custom = portal()
        val request = open(host(custom), custom)
        assertEquals(FentarexCustomerPortalActivity::class.java.name, request.component?.className)
        assertTrue(request.getStringExtra("fentarex_portal_url")!!.startsWith("${backend.url}/portal/"))
        assertEquals("myapp", request.getStringExtra("fentarex_portal_callback_scheme"))

        val blank = portal(scheme = " ")
        val fallback = open(host(blank), blank)
        assertEquals(PORTAL_CALLBACK_SCHEME, fallback.getStringExtra("fentarex_portal_callback_scheme"))
        assertTrue(pageLinks(fallback.getStringExtra("fentarex_portal_url")!!).first().startsWith("$PORTAL_CALLBACK_SCHEME://"))
    }

    @Test
    fun openCustomerPortalThrowsAsTheFailureSays() {
        val host = host(portal())
        val signedOut = assertThrows(FentarexError::class.java) {
            runBlocking { portal().openCustomerPortal(TestAuth(token = null), launcher) }
        }
        assertEquals(FentarexError.NOT_AUTHENTICATED, signedOut.code)
        val refused = assertThrows(FentarexError::class.java) {
            runBlocking { portal(key = "pk_wrong").openCustomerPortal(auth, launcher) }
        }
        assertEquals(FentarexError.SERVER, refused.code)
        assertEquals("invalid bearer or publishable key", refused.message)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { portal(apiUrl = "").openCustomerPortal(auth, launcher) }
        }
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }

    @Test
    fun callbackNavigationEndsWithTheCodeOrTheEvent() {
        val withCode = screen()
        assertTrue(withCode.webView().navigate("myapp://portal?code=c1"))
        assertResult(withCode, code = "c1", event = null)

        val withEvent = screen()
        withEvent.webView().navigate("myapp://portal?event=customer_deleted")
        assertResult(withEvent, code = null, event = "customer_deleted")
    }

    @Test
    fun closeAndBackWithoutHistoryCancel() {
        val closed = screen()
        closed.close()
        assertCancelled(closed)

        val back = screen()
        // The page navigated once inside the WebView.
        shadowOf(back.webView()).pushEntryToHistory(portalPage)
        shadowOf(back.webView()).pushEntryToHistory("https://portal.example/p/2")
        back.onBackPressed()
        assertFalse(back.isFinishing)
        back.onBackPressed()
        assertCancelled(back)
    }

    @Test
    fun bridgeCodeCountsOnlyOnThePortalPageAndExternalReturnCompletes() {
        val bridged = screen()
        val webView = bridged.webView()
        shadowOf(webView).pushEntryToHistory(portalPage)
        shadowOf(webView).pushEntryToHistory("https://elsewhere.example/")
        webView.callBridge("onCode", "c-foreign")
        assertFalse(bridged.isFinishing)
        webView.goBack()
        webView.callBridge("onCode", "c1")
        assertResult(bridged, code = "c1", event = null)

        val external = screen()
        FentarexCustomerPortalActivity.pendingExternalReturn!!("c2")
        assertResult(external, code = "c2", event = null)
    }

    @Test
    fun linksStayInTheWebViewOrGoToTheBrowserAndOnlyTheFirstResultCounts() {
        val portal = screen()
        val webView = portal.webView()
        assertFalse(webView.navigate("https://portal.example/billing"))
        assertTrue(webView.navigate("mailto:help@example.com"))
        val browser = shadowOf(portal).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("mailto:help@example.com", browser.dataString)
        assertFalse(portal.isFinishing)

        webView.navigate("myapp://portal?code=c1")
        portal.close()
        webView.navigate("myapp://portal?event=customer_deleted")
        assertResult(portal, code = "c1", event = null)
    }

    @Test
    fun launcherExchangesCodesSignsOutOnRevokeAndReportsTheRest() {
        val portal = portal()
        val host = host(portal)
        fun roundTrip(answer: (FentarexCustomerPortalActivity) -> Unit): CustomerPortalResult {
            runBlocking { portal.openCustomerPortal(auth, launcher) }
            val count = results.size
            answerLaunched(host, FentarexCustomerPortalActivity::class.java, answer)
            idleUntil { results.size > count }
            return results.last()
        }
        val pageLink = { contains: String, screen: FentarexCustomerPortalActivity ->
            pageLinks(shadowOf(screen.webView()).lastLoadedUrl).single { contains in it }
        }

        var code: String? = null
        assertEquals(CustomerPortalResult(dismissed = false), roundTrip {
            code = pageLink("code=", it).substringAfter("code=")
            it.webView().navigate(pageLink("code=", it))
        })
        assertEquals(listOf(code), auth.exchangedCodes)

        assertEquals(CustomerPortalResult(dismissed = false, event = "account_revoked"),
            roundTrip { it.webView().navigate(pageLink("event=", it)) })
        assertEquals(1, auth.revokedSignOuts)

        assertEquals(CustomerPortalResult(dismissed = false, event = "plan_changed"),
            roundTrip { it.webView().navigate("myapp://portal?event=plan_changed") })
        assertEquals(1, auth.revokedSignOuts)

        assertEquals(CustomerPortalResult(dismissed = true), roundTrip { it.close() })
        assertEquals(0, auth.signOuts)
    }
}
