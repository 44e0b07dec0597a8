package com.fentarex.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a consent document page in a `WebView`. The page answers through the `FentarexAndroid`
 * bridge with `onAccept()` or `onDecline()`; the activity returns RESULT_OK with the action in
 * [EXTRA_ACTION], or RESULT_CANCELED on back, close or a missing URL.
 */
class FentarexConsentActivity : AppCompatActivity() {
    private var resultDelivered = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val root = FrameLayout(this)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.parseColor("#111111"))
            // Links stay in this WebView instead of opening the browser.
            webViewClient = WebViewClient()
        }
        webView.addJavascriptInterface(ConsentBridge(), "FentarexAndroid")
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        val pad = (12 * resources.displayMetrics.density).toInt()
        val close = TextView(this).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            contentDescription = "Close"
            setOnClickListener { deliver(Activity.RESULT_CANCELED, null) }
        }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.TOP))
        setContentView(root)
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        deliver(Activity.RESULT_CANCELED, null)
    }

    /** Only the first answer sets the result and finishes. */
    private fun deliver(resultCode: Int, action: String?) {
        if (resultDelivered) return
        resultDelivered = true
        setResult(resultCode, action?.let { Intent().putExtra(EXTRA_ACTION, it) })
        finish()
    }

    private inner class ConsentBridge {
        // @JavascriptInterface methods run on a background thread.
        @JavascriptInterface
        fun onAccept() {
            runOnUiThread { deliver(Activity.RESULT_OK, ACTION_ACCEPT) }
        }

        @JavascriptInterface
        fun onDecline() {
            runOnUiThread { deliver(Activity.RESULT_OK, ACTION_DECLINE) }
        }
    }

    companion object {
        const val EXTRA_URL = "fentarex_consent_url"
        const val EXTRA_ACTION = "fentarex_consent_action"
        const val ACTION_ACCEPT = "accept"
        const val ACTION_DECLINE = "decline"
    }
}
