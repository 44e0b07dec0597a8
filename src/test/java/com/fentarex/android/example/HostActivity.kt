/*
 * A sample host screen that builds one FentarexConfig from its intent extras and wires the consent
 * gate, customer portal and monitor to an in-memory sign-in. Both launchers are registered in
 * onCreate. Their callbacks store results in consentResult and portalResult, which tests poll. The
 * portal launcher is captured in openPortal so the billing button can use it later.
 */
package com.fentarex.android.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.fentarex.android.ConsentResult
import com.fentarex.android.CustomerPortalResult
import com.fentarex.android.FentarexAuth
import com.fentarex.android.FentarexConfig
import com.fentarex.android.FentarexConsent
import com.fentarex.android.FentarexCustomerPortal
import com.fentarex.android.FentarexMonitor
import com.fentarex.android.FentarexSession
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** A host app's screen: it sets the SDK up and registers both launchers in onCreate. */
class HostActivity : ComponentActivity() {
    /** The host's own sign-in, kept in memory. */
    val auth = object : FentarexAuth {
        // Starts signed in. Both sign-out paths set this to null, so later getSession calls return
        // null.
        var session: FentarexSession? = FentarexSession("host-user-token")
        override suspend fun getSession() = session
        // The code is only printed and the session is left unchanged.
        override suspend fun exchangeCode(code: String) = println("Portal code exchanged by the host: $code")
        override suspend fun signOut() { session = null }
        override suspend fun signOutRevoked() { session = null }
    }
    lateinit var consent: FentarexConsent
    lateinit var portal: FentarexCustomerPortal
    lateinit var monitor: FentarexMonitor
    /**
     * Both results stay null until their launcher's callback runs, which is what HostAppExample
     * waits for.
     */
    var consentResult: ConsentResult? = null
    var portalResult: CustomerPortalResult? = null
    /**
     * Set only in onCreate, so onManageBillingClicked throws UninitializedPropertyAccessException
     * if it is called earlier.
     */
    private lateinit var openPortal: () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each !! throws NullPointerException when its extra is missing from the starting intent.
        val config = FentarexConfig(
            publishableKey = intent.getStringExtra(EXTRA_KEY)!!,
            apiUrl = intent.getStringExtra(EXTRA_API_URL)!!,
        )
        consent = FentarexConsent(config, applicationContext)
        portal = FentarexCustomerPortal(config, applicationContext)
        monitor = FentarexMonitor(config, applicationContext)
        consent.registerLauncher(this, auth) { consentResult = it; println("Consent gate closed: $it") }
        val portalLauncher = portal.registerLauncher(this, auth) { portalResult = it; println("Portal closed: $it") }
        // openCustomerPortal suspends, so each click launches a new coroutine on the main
        // dispatcher.
        openPortal = { MainScope().launch { portal.openCustomerPortal(auth, portalLauncher) } }
    }

    /** What the host's "Manage billing" button does. */
    fun onManageBillingClicked() = openPortal()

    /**
     * Extra keys the starting intent must carry, read in onCreate.
     */
    companion object {
        const val EXTRA_API_URL = "api_url"
        const val EXTRA_KEY = "publishable_key"
    }
}
