package com.fentarex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.fentarex.android.internal.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pull-based consent gate.
 *
 * Fetches the required consent documents for the signed-in user and presents the first
 * blocking one in [FentarexConsentActivity] through a single registered
 * [androidx.activity.result.ActivityResultLauncher] using
 * [androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult].
 */
class FentarexConsent(
    private val config: FentarexConfig,
    context: Context,
) {
    /**
     * The application context builds the gate Intent so this object never holds an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main dispatch runs result
     * callbacks and launcher calls on the Main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** True while a gate is on-screen or being launched. */
    private val isGatePresented = AtomicBoolean(false)

    /** Stored by [registerLauncher] so [autoPresent] can launch the gate. */
    private var boundAuth: FentarexAuth? = null
    private var boundOnResult: ((ConsentResult) -> Unit)? = null
    private var boundLauncher: ActivityResultLauncher<Intent>? = null

    // WeakReference: a stored (non-composable) launcher must not leak the Activity.
    private var boundActivityRef: WeakReference<ComponentActivity>? = null

    /** Remembers which docVersionId to accept if the user taps ACCEPT. */
    private var pendingVersionId: String? = null

    // ---- Revision counter, bumped on each remote consent requirement
    private var consentRevision: Int = 0
    /**
     * With replay 0 a bump emitted while nobody collects is lost. The single buffer slot lets emit
     * return without waiting on a slow collector.
     */
    private val _consentRevisionFlow = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 1)

    /**
     * Observe consent revision bumps.
     *
     * Emits the revision counter, incremented on each [onRemoteConsentRequired] call.
     */
    val consentRevisionFlow: SharedFlow<Int> = _consentRevisionFlow.asSharedFlow()

    /**
     * Signals that the backend requires consent for an action.
     *
     * Increments the revision counter, emits it to [consentRevisionFlow] and re-checks
     * the gate via [autoPresent].
     */
    internal fun onRemoteConsentRequired() {
        val revision = ++consentRevision
        scope.launch { _consentRevisionFlow.emit(revision) }
        autoPresent()
    }

    /**
     * Re-checks the gate after sign-in by forwarding to [autoPresent].
     */
    internal fun notifySignedIn() {
        autoPresent()
    }

    /**
     * Register an [ActivityResultLauncher] on the given [activity].
     *
     * Automatically triggers [autoPresent] on every ON_RESUME lifecycle event,
     * ensuring the gate fires even if the Activity was backgrounded during sign-in.
     * The [onResult] callback is invoked on the Main thread when the gate closes.
     *
     * @return The registered launcher, for use with [presentGateIfNeeded].
     */
    fun registerLauncher(
        activity: ComponentActivity,
        auth: FentarexAuth,
        onResult: (ConsentResult) -> Unit,
    ): ActivityResultLauncher<Intent> {
        // registerForActivityResult must be called before the Activity reaches STARTED, so call
        // this from onCreate or earlier.
        val launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> handleActivityResult(result) }
        // Persist for autoPresent path
        boundAuth = auth
        boundOnResult = onResult
        boundLauncher = launcher
        boundActivityRef = WeakReference(activity)
        // Attach a lifecycle observer so we can drop the launcher of a destroyed Activity
        // on ON_DESTROY. ON_RESUME triggers auto-present.
        activity.lifecycle.addObserver(
            LifecycleEventObserver { source, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> autoPresent()
                    Lifecycle.Event.ON_DESTROY -> {
                        // Drop the launcher reference when the bound Activity is destroyed.
                        if (boundActivityRef?.get() === source) {
                            // boundAuth is kept. Without a launcher, autoPresent returns early
                            // until registerLauncher runs again. The identity check keeps a newer
                            // Activity's binding if it registered first.
                            boundOnResult = null
                            boundLauncher = null
                            boundActivityRef = null
                        }
                    }
                    else -> Unit
                }
            },
        )
        // Fire an initial cold-start check immediately in case the Activity is already
        // resumed (e.g. registerLauncher called from onCreate after session is live).
        autoPresent()
        return launcher
    }

    // ---- Result handler

    private fun handleActivityResult(result: ActivityResult) {
        // Release the flag when the binding is gone (for example after ON_DESTROY); otherwise no
        // gate could ever be presented again.
        val auth = boundAuth ?: run {
            isGatePresented.set(false)
            return
        }
        val launcher = boundLauncher ?: run {
            isGatePresented.set(false)
            return
        }
        val cb = boundOnResult

        // Any non-OK result counts as a dismissal. The pending version is cleared so it is never
        // accepted later by mistake.
        if (result.resultCode != Activity.RESULT_OK) {
            // User cancelled via system back.
            pendingVersionId = null
            isGatePresented.set(false)
            cb?.invoke(ConsentResult(dismissed = true))
            return
        }

        // Any action other than "accept", including a missing extra, takes the sign-out branch.
        val action = result.data?.getStringExtra(FentarexConsentActivity.EXTRA_ACTION)
        // Read and clear before the next launch, which stores its own version.
        val versionId = pendingVersionId
        pendingVersionId = null

        if (action == "accept") {
            scope.launch {
                var recorded = true
                if (versionId != null) {
                    try {
                        acceptConsent(auth, versionId)
                    } catch (_: Exception) {
                        // Non-fatal; the next gate check re-fetches required consents. The
                        // callback then reports no acceptance.
                        recorded = false
                    }
                }
                // Present the next blocking document, if any.
                val didPresentNext = launchGateOrRelease(auth, launcher)
                // The flag stays set while the chain of documents continues. launchGateOrRelease
                // clears it only when nothing more is launched. The callback fires once, after the
                // last document.
                if (!didPresentNext) {
                    cb?.invoke(ConsentResult(accepted = recorded))
                }
            }
        } else {
            // Any other confirmed action signs the user out.
            scope.launch {
                try {
                    auth.signOut()
                } catch (_: Exception) {
                    // Best-effort.
                }
                // The flag is released only after sign-out finishes, so an ON_RESUME in between
                // cannot reopen the gate.
                isGatePresented.set(false)
                cb?.invoke(ConsentResult(declined = true))
            }
        }
    }

    // ---- Public API

    /**
     * Pull the list of required consent documents for the authenticated end-user.
     *
     * Calls `GET /v1/sdk/consent/required`. Never throws.
     */
    suspend fun requiredConsents(auth: FentarexAuth): List<FentarexConsentRequirement> {
        return try {
            val session = auth.getSession() ?: return emptyList()
            val headers = consentHeaders(session.accessToken)
            val resp = HttpClient.get(
                "${config.apiUrl}/v1/sdk/consent/required",
                headers,
            )
            // Only an exact 200 is read. Other statuses, a missing session or a malformed body all
            // give an empty list.
            if (resp.status != 200) return emptyList()
            val rawList = resp.body["required"] as? List<*> ?: return emptyList()
            rawList.mapNotNull { mapRequirement(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Records the user's acceptance of the given document version.
     *
     * Throws [FentarexError.notAuthenticated] without a session or on 401;
     * [FentarexError.server] on any other non-2xx status.
     */
    suspend fun acceptConsent(auth: FentarexAuth, versionId: String) {
        // Unlike requiredConsents, this throws, so callers must catch.
        val session = auth.getSession() ?: throw FentarexError.notAuthenticated()
        val resp = HttpClient.post(
            "${config.apiUrl}/v1/sdk/consent/accept",
            body = mapOf("document_version_id" to versionId),
            headers = consentHeaders(session.accessToken),
        )
        when {
            resp.status == 401 -> throw FentarexError.notAuthenticated()
            resp.status !in 200..299 -> throw FentarexError.server("Failed to record consent: HTTP ${resp.status}")
        }
    }

    /**
     * Presents the first blocking, surfaceable required document if no gate is already
     * on-screen. Returns true when a gate was successfully launched.
     */
    suspend fun presentGateIfNeeded(
        auth: FentarexAuth,
        launcher: ActivityResultLauncher<Intent>,
    ): Boolean {
        // No-op without an apiUrl.
        if (config.apiUrl.isBlank()) return false
        // Atomic: if already presenting, reject without calling the backend.
        if (!isGatePresented.compareAndSet(false, true)) return false
        // compareAndSet has already set the flag. Every false return below must clear it again.
        return launchGateOrRelease(auth, launcher)
    }

    // ---- Internal helpers

    /** Fetches required consents and launches the gate; releases isGatePresented on early-exit. */
    private suspend fun launchGateOrRelease(
        auth: FentarexAuth,
        launcher: ActivityResultLauncher<Intent>,
    ): Boolean {
        val required = try {
            requiredConsents(auth)
        } catch (_: Exception) {
            isGatePresented.set(false)
            return false
        }

        // Non-blocking documents and those without a consent URL never open the gate.
        val target = required.firstOrNull { it.blocking && it.consentUrl != null }
        if (target == null) {
            isGatePresented.set(false)
            return false
        }

        // Only launch while the bound Activity is in RESUMED state.
        val resumed = boundActivityRef?.get()?.lifecycle?.currentState
            ?.isAtLeast(Lifecycle.State.RESUMED) ?: false
        // Checked again after the network fetch, because the Activity may have paused while it was
        // suspended.
        if (!resumed) {
            isGatePresented.set(false)
            return false
        }

        // Save versionId before launching so the result handler can accept.
        pendingVersionId = target.versionId

        try {
            val intent = Intent(appContext, FentarexConsentActivity::class.java).apply {
                putExtra(FentarexConsentActivity.EXTRA_URL, target.consentUrl)
            }
            // If the launch throws, the flag is cleared so later checks can retry.
            launcher.launch(intent)
        } catch (_: Exception) {
            isGatePresented.set(false)
            return false
        }
        return true
    }

    /**
     * Auto-present hook: checks cold-start gate when [FentarexConfig.autoPresentConsentGate]
     * is true. Called from ON_RESUME and from [registerLauncher].
     */
    private fun autoPresent() {
        // These are cheap checks made before starting a coroutine. The real claim is the
        // compareAndSet in presentGateIfNeeded, so two overlapping calls launch at most one gate.
        if (!config.autoPresentConsentGate) return
        if (isGatePresented.get()) return

        val auth = boundAuth ?: return
        val launcher = boundLauncher ?: return

        // Only auto-present if the Activity is in RESUMED state.
        val activity = boundActivityRef?.get() ?: return
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        scope.launch {
            presentGateIfNeeded(auth, launcher)
        }
    }

    /**
     * Entries that are not JSONObjects, or whose version_id is missing or blank, are dropped.
     * optString returns "" for absent keys.
     */
    private fun mapRequirement(raw: Any?): FentarexConsentRequirement? {
        val obj = raw as? JSONObject ?: return null
        val versionId = obj.optString("version_id").takeIf { it.isNotBlank() } ?: return null
        val rawEnforcement = obj.optString("enforcement")
        // An unrecognised enforcement value maps to UNKNOWN rather than dropping the entry.
        val enforcement = when (rawEnforcement) {
            "block" -> FentarexConsentEnforcement.BLOCK
            "notify" -> FentarexConsentEnforcement.NOTIFY
            else -> FentarexConsentEnforcement.UNKNOWN
        }
        // blocking is read on its own and defaults to false. The gate uses it, not enforcement.
        return FentarexConsentRequirement(
            docType = obj.optString("doc_type"),
            versionId = versionId,
            version = obj.optString("version"),
            enforcement = enforcement,
            blocking = obj.optBoolean("blocking", false),
            url = obj.optString("url").takeIf { it.isNotBlank() },
            consentUrl = obj.optString("consent_url").takeIf { it.isNotBlank() },
        )
    }

    private fun consentHeaders(accessToken: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $accessToken",
        "X-Publishable-Key" to config.publishableKey,
        "X-SDK-Version" to "1.30.0-staging",
        "X-Fentarex-Sdk-Platform" to "android",
    )
}
