package com.fentarex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.fentarex.android.internal.HttpClient
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Default callback scheme the portal redirects back to. */
const val PORTAL_CALLBACK_SCHEME = "oneloandroid"

/** Portal event values treated as revoking the session. */
val PORTAL_REVOKE_EVENTS: Set<String> = setOf(
    "customer_deleted",
    "portal_account_deletion",
    "app_account_deletion",
    "oauth_identity_revoked",
    "account_deletion_scheduled",
    "account_revoked",
    "session_compromised",
)

/**
 * Opens the Fentarex-hosted customer portal in [FentarexCustomerPortalActivity] and
 * hands a returned code back to auth.exchangeCode().
 *
 * Host usage:
 *
 *   val portal = FentarexCustomerPortal(config, applicationContext)
 *   // In Activity/Fragment (registered ONCE at that scope):
 *   val launcher = portal.registerLauncher(this, auth) { /* dismissed */ }
 *   // When user taps "Update card" / "Manage billing":
 *   lifecycleScope.launch { portal.openCustomerPortal(auth, launcher) }
 */
class FentarexCustomerPortal(
    private val config: FentarexConfig,
    context: Context,
    private val securityHeaders: () -> Map<String, String> = { emptyMap() }
) {
    // The application context outlives activities, so this object holds no Activity.
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed child from cancelling later launches. Main makes onResult run
    // on the main thread.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Register an ActivityResultContract that receives the result
     * from the portal activity. Must be called once during Activity/Fragment
     * setup (before the activity reaches STARTED state).
     *
     * @param activity  The calling ComponentActivity.
     * @param auth      The shared FentarexAuth instance for exchangeCode().
     * @param onResult  Called once the portal result has been handled or the user dismisses.
     */
    fun registerLauncher(
        activity: ComponentActivity,
        auth: FentarexAuth,
        onResult: (CustomerPortalResult) -> Unit
    ): ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val data = result.data
            // Any result code other than RESULT_OK counts as dismissed, and extras in data are
            // ignored.
            if (result.resultCode == Activity.RESULT_OK) {
                val code = data?.getStringExtra(FentarexCustomerPortalActivity.EXTRA_CODE)
                val portalEvent = data?.getStringExtra(FentarexCustomerPortalActivity.EXTRA_EVENT)
                when {
                    // A non-empty code wins over any event sent alongside it. A failed exchange is
                    // swallowed, and onResult then fires with dismissed = true.
                    !code.isNullOrEmpty() -> {
                        scope.launch {
                            val exchanged = try { auth.exchangeCode(code); true } catch (_: Exception) { false }
                            onResult(CustomerPortalResult(dismissed = !exchanged))
                        }
                    }
                    // Reached only when no code came back. Names must match the set exactly; any
                    // other event is passed to onResult without signing out.
                    portalEvent != null && portalEvent in PORTAL_REVOKE_EVENTS -> {
                        // Account-deleting portal event: revoke the local session.
                        scope.launch {
                            // A failed sign-out is swallowed so onResult always runs, with
                            // dismissed = true.
                            val signedOut = try { auth.signOutRevoked(); true } catch (_: Exception) { false }
                            onResult(CustomerPortalResult(dismissed = !signedOut, event = portalEvent))
                        }
                    }
                    else -> onResult(CustomerPortalResult(dismissed = false, event = portalEvent))
                }
            } else {
                // User dismissed without completing
                onResult(CustomerPortalResult(dismissed = true))
            }
        }

    /**
     * Launch the customer portal activity.
     * Call from a coroutine (lifecycleScope or viewModelScope).
     *
     * @param auth      Active FentarexAuth instance for the JWT bearer.
     * @param launcher  Launcher registered via [registerLauncher].
     */
    suspend fun openCustomerPortal(auth: FentarexAuth, launcher: ActivityResultLauncher<Intent>) {
        require(config.apiUrl.isNotBlank()) { "[Fentarex] apiUrl is required" }
        val session = auth.getSession() ?: throw FentarexError.notAuthenticated()
        // The same fallback scheme goes both to the server and to the activity, so the two stay in
        // step.
        val callbackScheme = config.callbackScheme.ifBlank { PORTAL_CALLBACK_SCHEME }
        val path = "/api/sdk/paywall/portal-initiate" +
            "?key=${enc(config.publishableKey)}" +
            "&callback_scheme=${enc(callbackScheme)}"

        // Host-supplied security headers are merged in and take precedence.
        val headers = mapOf(
            "Authorization" to "Bearer ${session.accessToken}",
            "X-SDK-Version" to "1.30.0-staging"
        ) + securityHeaders()
        val resp = HttpClient.get("${config.apiUrl}$path", headers = headers)
        // Only 200 is success; any other status, including other 2xx codes, throws.
        if (resp.status != 200) {
            // The message is taken from "error", then "detail", then the HTTP status.
            val msg = resp.body["error"] as? String
                ?: resp.body["detail"] as? String
                ?: "portal-initiate failed (HTTP ${resp.status})"
            throw FentarexError.server(msg)
        }

        val hostedUrl = resp.body["hosted_url"] as? String
            ?: throw FentarexError.server("Invalid portal-initiate response: missing hosted_url")

        val intent = Intent(appContext, FentarexCustomerPortalActivity::class.java).apply {
            putExtra(FentarexCustomerPortalActivity.EXTRA_URL, hostedUrl)
            putExtra(FentarexCustomerPortalActivity.EXTRA_CALLBACK_SCHEME, callbackScheme)
        }
        launcher.launch(intent)
    }

    // Form encoding turns spaces into "+", which is valid inside query values.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
