package com.fentarex.android

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Routes the portal WebView's navigations: `<scheme>://` ends the flow with a code or an event,
 * http(s) stays in the WebView, and any other scheme is handed to [openExternal].
 */
internal class FentarexCustomerPortalWebViewClient(
    private val scheme: String,
    private val onDone: (String?) -> Unit,
    private val onCode: (String) -> Unit,
    private val openExternal: (Uri) -> Unit,
    private val onPageFinished: () -> Unit,
    private val onLoadFailed: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        return when (uri.scheme?.lowercase()) {
            scheme.lowercase() -> {
                // A code wins over an event sent alongside it.
                val code = uri.getQueryParameter("code")
                if (!code.isNullOrEmpty()) onCode(code) else onDone(uri.getQueryParameter("event"))
                true
            }
            "http", "https" -> false
            else -> {
                openExternal(uri)
                true
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onPageFinished()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Failed sub-resources such as images do not end the flow.
        if (request?.isForMainFrame == true) onLoadFailed()
    }
}
