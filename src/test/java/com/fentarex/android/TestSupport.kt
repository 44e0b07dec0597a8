/*
 * Test helpers that drive the SDK's screens under Robolectric without a device. They provide a
 * recording FentarexAuth fake and a loop that pumps the paused main looper until a condition
 * holds. Extensions find a screen's WebView, press its close control, call its JavaScript bridge
 * by reflection and feed it navigations. answerLaunched ties these together: it waits for the host
 * to start an activity for result, builds that activity from the captured intent, lets the test
 * act, then passes the result back so the host's result callbacks fire.
 */
package com.fentarex.android

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A host app's auth with an in-memory session that records what the SDK asks of it. */
internal class TestAuth(var token: String? = "token-1") : FentarexAuth {
    /**
     * Every code passed to exchangeCode, in call order, duplicates kept.
     */
    val exchangedCodes = mutableListOf<String>()
    /**
     * Neither sign-out counter clears token, so getSession keeps returning a session after a
     * sign-out.
     */
    var signOuts = 0
    var revokedSignOuts = 0

    /**
     * A null token gives a null session, so a test signs the user out by setting token to null.
     */
    override suspend fun getSession() = token?.let { FentarexSession(it) }
    override suspend fun exchangeCode(code: String) { exchangedCodes += code }
    override suspend fun signOut() { signOuts++ }
    override suspend fun signOutRevoked() { revokedSignOuts++ }
}

/** Waits for the SDK screen [host] launched, shows it, lets [act] answer and hands its result back to [host]. */
internal fun <T : Activity> answerLaunched(host: Activity, screen: Class<T>, act: (T) -> Unit): T {
    // Peeking leaves the request queued, so the next line can still take it.
    idleUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
    val request = shadowOf(host).nextStartedActivityForResult.intent
    // setup() moves the screen through create, start and resume, so its views exist before act
    // runs.
    val shown = Robolectric.buildActivity(screen, request).setup().get()
    act(shown)
    // Result code and intent are read after act, so whatever the screen set while answering is
    // what the host receives.
    shadowOf(host).receiveResult(request, shadowOf(shown).resultCode, shadowOf(shown).resultIntent)
    return shown
}

/** Runs the paused main looper until [done] holds; fails after 10 s. */
internal fun idleUntil(done: () -> Boolean) {
    // The deadline uses wall-clock time because the awaited work may finish on other threads that
    // idling the looper cannot advance.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives those other threads time to post their results back to the main looper.
        Thread.sleep(10)
    }
}

/** The WebView an SDK screen shows. */
internal fun Activity.webView(): WebView {
    // Depth-first search that returns the first WebView found, the root view included.
    fun search(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { search(g.getChildAt(it)) } }
    return search(window.decorView) ?: error("no WebView shown")
}

/** Clicks the close button of an SDK screen. */
internal fun Activity.close() {
    val found = ArrayList<View>()
    // findViewsWithText matches content descriptions that contain the text, ignoring case.
    window.decorView.findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    // single() throws when no view or more than one view matches.
    found.single().performClick()
}

/** Calls [method] of the page bridge `FentarexAndroid`, as the page's script would. */
internal fun WebView.callBridge(method: String, vararg args: String) {
    val bridge = shadowOf(this).getJavascriptInterface("FentarexAndroid")
    // The method is found by name alone, so an overloaded name makes single() throw. isAccessible
    // lets a method of a non-public class be invoked.
    bridge.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

/** The links of the page at [url], as a person reading it would follow them. */
internal fun pageLinks(url: String): List<String> =
    Regex("href=\"([^\"]*)\"").findAll(java.net.URL(url).readText()).map { it.groupValues[1] }.toList()

/** Hands [url] to the WebView's client as a navigation the page started; true means it was taken over. */
internal fun WebView.navigate(url: String): Boolean =
    shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        // The fake request reports a main-frame GET with a user gesture and no redirect, as a
        // tapped link would be reported.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
