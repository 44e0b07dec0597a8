/*
 * Opens the URL passed in the launching intent inside a JavaScript-enabled WebView and finishes
 * with a single result. While the portal loads, a dark skeleton page and an indeterminate progress
 * bar show. An OK result carries either an event or a code extra, and a CANCELED result carries
 * nothing. Results can come from the WebView client, the JavaScript bridge (only on portal-origin
 * pages), the static pendingExternalReturn handler, the close button or back. The resultDelivered
 * flag makes the first deliver call win, and pages opened with window.open are sent to the system
 * browser.
 */
package com.fentarex.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Loads the customer portal in a `WebView` and returns the result to the calling activity. */
class FentarexCustomerPortalActivity : AppCompatActivity() {
    /**
     * Stays uninitialized when onCreate exits early for a missing URL, which is why onBackPressed
     * and isPortalPage check isInitialized.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Checked by all three deliver methods, so callbacks arriving after finish() cannot replace
     * the result already set.
     */
    private var resultDelivered = false
    private var callbackScheme = PORTAL_CALLBACK_SCHEME
    /**
     * Null when the start URL has no scheme or host, and then isPortalPage returns false, so
     * bridge codes are ignored.
     */
    private var portalOrigin: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // ifBlank turns an empty or whitespace extra into null, so for example "" falls back to
        // PORTAL_CALLBACK_SCHEME.
        callbackScheme = intent.getStringExtra(EXTRA_CALLBACK_SCHEME)?.ifBlank { null } ?: PORTAL_CALLBACK_SCHEME
        // Returns before any view or handler is created, so pendingExternalReturn is not set for
        // this instance.
        if (url.isNullOrBlank()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        portalOrigin = originOf(url)

        val root = FrameLayout(this)

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            visibility = View.VISIBLE
        }

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // With multiple windows enabled, window.open reaches onCreateWindow below instead of
            // replacing the current page.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            setBackgroundColor(Color.parseColor("#111111"))
        }

        // Lets a code delivered from outside the WebView complete this flow.
        pendingExternalReturn = { code ->
            runOnUiThread { deliverCode(code) }
        }

        // Pages call this as FentarexAndroid.onCode(...). Whether the call is accepted is decided
        // in FentarexBridge from the current page's origin.
        webView.addJavascriptInterface(FentarexBridge(), "FentarexAndroid")
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the WebView, so it draws on top across the full width until onPageFinished
        // hides it.
        root.addView(progressBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        // Close button: cancels the flow through the same path as back.
        val density = resources.displayMetrics.density
        // Converts dp to pixels by truncation. For example, at density 2.75, 12f becomes 33.
        fun dp(v: Float) = (v * density).toInt()
        val close = TextView(this).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            isClickable = true
            isFocusable = true
            contentDescription = "Close"
            setOnClickListener { deliverCancelled() }
        }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Pins the close button to the top-right corner, 4dp in from the top and right edges.
            gravity = Gravity.END or Gravity.TOP
            setMargins(0, dp(4f), dp(4f), 0)
        })
        setContentView(root)

        // Each client callback leads to one deliver method, except onPageFinished, which only
        // hides the progress bar.
        webView.webViewClient = FentarexCustomerPortalWebViewClient(
            scheme = callbackScheme,
            onDone = { event -> deliverDone(event) },
            onCode = { code -> deliverCode(code) },
            openExternal = { uri -> openInBrowser(uri) },
            onPageFinished = { progressBar.visibility = View.GONE },
            onLoadFailed = { deliverCancelled() },
        )

        // Pages opened with window.open go to the system browser instead of a new WebView.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message,
            ): Boolean {
                // This throwaway WebView never shows content: its first navigation goes to the
                // browser and it is then destroyed.
                val popup = WebView(view.context)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                        request?.url?.let { openInBrowser(it) }
                        // Destroying is posted so it runs after shouldOverrideUrlLoading has
                        // returned.
                        v?.post { v.destroy() }
                        return true
                    }
                }
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                // Hands the popup back through the transport; returning true tells the WebView
                // that a window was created.
                resultMsg.sendToTarget()
                return true
            }
        }

        // Show a dark shimmer skeleton right away; the portal URL
        // loads on top of it.
        webView.loadDataWithBaseURL(null, SKELETON_HTML, "text/html", "UTF-8", null)
        // Queued right after the skeleton, which has no base URL, so the portal page replaces it
        // once it loads.
        webView.loadUrl(url)
    }

    /** Opens the link in the system browser. */
    internal fun openInBrowser(uri: Uri) {
        // Failures to start the browser, such as no matching app, are swallowed, and the portal
        // stays open.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { /* ignored, e.g. when no app can handle the link */ }
    }

    /**
     * A recreated instance installs its own pendingExternalReturn in onCreate. Invoking that
     * handler posts deliverCode to the UI thread, so an external code goes through the same
     * first-wins guard.
     */
    override fun onDestroy() {
        // Keep the handler only across configuration changes.
        if (!isChangingConfigurations) pendingExternalReturn = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Reached only if back is pressed after an early finish, so default handling applies.
        if (!::webView.isInitialized) {
            super.onBackPressed()
            return
        }
        // Back steps through WebView history first and cancels only at the first page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            deliverCancelled()
        }
    }

    /**
     * A null event still yields RESULT_OK, just without EXTRA_EVENT.
     */
    private fun deliverDone(event: String?) {
        if (resultDelivered) return
        resultDelivered = true
        val data = Intent()
        if (event != null) data.putExtra(EXTRA_EVENT, event)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun deliverCode(code: String) {
        if (resultDelivered) return
        resultDelivered = true
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    private fun deliverCancelled() {
        if (resultDelivered) return
        resultDelivered = true
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /** Returns scheme, host and port of [u], or null when it has no scheme or host. */
    private fun originOf(u: String?): String? {
        if (u == null) return null
        val uri = Uri.parse(u)
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        return "$scheme://$host:${uri.port}"
    }

    /** True when the page currently shown in the WebView has the portal's origin. */
    private fun isPortalPage(): Boolean {
        val expected = portalOrigin ?: return false
        // A null webView.url makes originOf return null, which never equals the non-null expected
        // origin.
        return ::webView.isInitialized && originOf(webView.url) == expected
    }

    /**
     * Inner class so bridge calls can reach isPortalPage and deliverCode on this activity.
     */
    private inner class FentarexBridge {
        /**
         * The origin check runs inside runOnUiThread because webView.url is read on the main
         * thread there.
         */
        @JavascriptInterface
        fun onCode(code: String) {
            // @JavascriptInterface methods run on a background thread — switch to the main thread before finishing.
            runOnUiThread { if (isPortalPage()) deliverCode(code) }
        }

        /**
         * Calls to onCancelled leave the activity open; cancelling happens only through close,
         * back or a failed load.
         */
        @JavascriptInterface
        fun onCancelled() {
            // No-op.
        }
    }

    companion object {
        /**
         * Required: a missing or blank value finishes at once with RESULT_CANCELED.
         */
        const val EXTRA_URL = "fentarex_portal_url"
        /** Optional callback scheme; defaults to [PORTAL_CALLBACK_SCHEME] when missing or blank. */
        const val EXTRA_CALLBACK_SCHEME = "fentarex_portal_callback_scheme"
        /**
         * Present only on results from the done callback that carry a non-null event.
         */
        const val EXTRA_EVENT = "fentarex_portal_event"
        /**
         * Set on every code result, whether the code came from the WebView client, the bridge or
         * pendingExternalReturn.
         */
        const val EXTRA_CODE = "fentarex_portal_code"

        /** Set while the portal is open; invoking it with a code completes the flow. */
        @JvmStatic
        @Volatile var pendingExternalReturn: ((String) -> Unit)? = null

        /** Self-contained dark shimmer placeholder shown while the portal page loads. */
        private val SKELETON_HTML = """
            <!DOCTYPE html><html><head>
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
            *{box-sizing:border-box;margin:0;padding:0}
            body{background:#111111;font-family:-apple-system,sans-serif;overflow:hidden}
            @keyframes fentarex-shimmer{0%{background-position:-60vw 0}100%{background-position:100vw 0}}
            .wrap{display:flex;flex-direction:column;align-items:center;width:100%;padding:48px 24px 0}
            .col{width:100%;max-width:432px;display:flex;flex-direction:column;gap:14px}
            .sk{background-color:rgba(255,255,255,0.04);background-image:linear-gradient(90deg,rgba(255,255,255,0) 0%,rgba(255,255,255,0.12) 50%,rgba(255,255,255,0) 100%);background-size:60vw 100%;background-repeat:no-repeat;background-attachment:fixed;animation:fentarex-shimmer 2.4s linear infinite;border-radius:8px}
            .strong{background-color:rgba(255,255,255,0.08);background-image:linear-gradient(90deg,rgba(255,255,255,0) 0%,rgba(255,255,255,0.18) 50%,rgba(255,255,255,0) 100%);background-size:60vw 100%;background-repeat:no-repeat;background-attachment:fixed;animation:fentarex-shimmer 2.4s linear infinite;border-radius:9px}
            .icon{width:64px;height:64px;border-radius:14px;margin-bottom:14px;background:rgba(255,255,255,0.06);border:1.5px solid rgba(255,255,255,0.1)}
            .title{width:200px;height:22px;margin-bottom:10px;border-radius:6px}
            .sub{width:80px;height:13px;opacity:0.7;margin-bottom:32px;border-radius:4px}
            .c1{height:240px;border-radius:14px}
            .c2{height:80px;border-radius:14px}
            .c3{height:140px;border-radius:14px}
            </style></head><body>
            <div class="wrap">
            <div class="sk icon"></div>
            <div class="sk title"></div>
            <div class="sk sub"></div>
            <div class="col"><div class="strong c1"></div><div class="strong c2"></div><div class="strong c3"></div></div>
            </div>
            </body></html>
        """.trimIndent()
    }
}
