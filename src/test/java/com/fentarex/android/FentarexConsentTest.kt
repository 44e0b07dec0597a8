package com.fentarex.android

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.fentarex.android.FentarexConsentEnforcement.BLOCK
import com.fentarex.android.FentarexConsentEnforcement.UNKNOWN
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
class FentarexConsentTest {
    private val backend = StandInBackend()
    private val context = RuntimeEnvironment.getApplication()
    private val auth = TestAuth()
    private val results = mutableListOf<ConsentResult>()
    private lateinit var launcher: ActivityResultLauncher<Intent>

    @After
    fun stopBackend() = backend.close()

    private fun config(key: String = backend.publishableKey, autoPresent: Boolean = true) =
        FentarexConfig(publishableKey = key, apiUrl = backend.url, autoPresentConsentGate = autoPresent)

    private fun consentUrl(versionId: String) = "${backend.url}/consent/$versionId"

    /** A host activity that registers the gate in onCreate, as a host app does, then resumes. */
    private fun host(consent: FentarexConsent): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        launcher = consent.registerLauncher(controller.get(), auth) { results += it }
        return controller.start().resume().get()
    }

    /** Answers the gate [host] shows and gives the consent page it loaded. */
    private fun answerGate(host: ComponentActivity, answer: (FentarexConsentActivity) -> Unit): String? =
        shadowOf(answerLaunched(host, FentarexConsentActivity::class.java, answer).webView()).lastLoadedUrl

    @Test
    fun requiredConsentsMapsTheDocumentsAndDropsThoseWithoutVersion() {
        backend.addDocument("terms", "v-terms", version = "2")
        backend.addDocument("privacy", "v-privacy", enforcement = "legacy", blocking = false)
        backend.addDocument("cookies", "")
        val required = runBlocking { FentarexConsent(config(), context).requiredConsents(auth) }
        assertEquals(listOf(
            FentarexConsentRequirement("terms", "v-terms", "2", BLOCK, true, consentUrl("v-terms"), consentUrl("v-terms")),
            FentarexConsentRequirement("privacy", "v-privacy", "1", UNKNOWN, false, consentUrl("v-privacy"), consentUrl("v-privacy")),
        ), required)
    }

    @Test
    fun requiredConsentsIsEmptyWithoutSessionOrOnRefusal() {
        backend.addDocument("terms", "v-terms")
        assertEquals(emptyList<FentarexConsentRequirement>(),
            runBlocking { FentarexConsent(config(), context).requiredConsents(TestAuth(token = null)) })
        assertEquals(emptyList<FentarexConsentRequirement>(),
            runBlocking { FentarexConsent(config(key = "pk_wrong"), context).requiredConsents(auth) })
    }

    @Test
    fun acceptConsentRecordsTheVersionAndThrowsOnFailure() {
        backend.addDocument("terms", "v-terms")
        val consent = FentarexConsent(config(), context)
        runBlocking { consent.acceptConsent(auth, "v-terms") }
        assertEquals(emptyList<FentarexConsentRequirement>(), runBlocking { consent.requiredConsents(auth) })

        val refused = assertThrows(FentarexError::class.java) {
            runBlocking { FentarexConsent(config(key = "pk_wrong"), context).acceptConsent(auth, "v-terms") }
        }
        assertEquals(FentarexError.NOT_AUTHENTICATED, refused.code)
        val unknown = assertThrows(FentarexError::class.java) { runBlocking { consent.acceptConsent(auth, "v-none") } }
        assertEquals(FentarexError.SERVER, unknown.code)
    }

    @Test
    fun gateOnResumePresentsEachBlockingDocumentAndReportsAcceptedOnce() {
        backend.addDocument("terms", "v-terms")
        backend.addDocument("notice", "v-notice", blocking = false)
        backend.addDocument("privacy", "v-privacy")
        val host = host(FentarexConsent(config(), context))

        assertEquals(consentUrl("v-terms"), answerGate(host) { it.webView().callBridge("onAccept") })
        assertEquals(consentUrl("v-privacy"), answerGate(host) { it.webView().callBridge("onAccept") })
        idleUntil { results.isNotEmpty() }
        assertEquals(setOf("v-terms", "v-privacy"), backend.acceptedBy("token-1"))
        assertEquals(listOf(ConsentResult(accepted = true)), results)
        assertNull(shadowOf(host).peekNextStartedActivityForResult())
    }

    @Test
    fun gateDeclineSignsOut() {
        backend.addDocument("terms", "v-terms")
        val host = host(FentarexConsent(config(), context))
        answerGate(host) { it.webView().callBridge("onDecline") }
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf(ConsentResult(declined = true)), results)
        assertEquals(1, auth.signOuts)
        assertEquals(emptySet<String>(), backend.acceptedBy("token-1"))
    }

    @Test
    fun presentGateIfNeededShowsOneGateAndBackDismissesIt() {
        backend.addDocument("terms", "v-terms")
        val consent = FentarexConsent(config(autoPresent = false), context)
        val host = host(consent)
        assertTrue(runBlocking { consent.presentGateIfNeeded(auth, launcher) })
        assertFalse(runBlocking { consent.presentGateIfNeeded(auth, launcher) })
        answerGate(host) { it.onBackPressed() }
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf(ConsentResult(dismissed = true)), results)
        assertEquals(emptySet<String>(), backend.acceptedBy("token-1"))
        assertEquals(0, auth.signOuts)
    }

    @Test
    fun consentActivityCancelsOnCloseOrWithoutUrlAndTakesOnlyTheFirstAnswer() {
        val bare = Intent(context, FentarexConsentActivity::class.java)
        val noUrl = Robolectric.buildActivity(FentarexConsentActivity::class.java, bare).setup().get()
        assertTrue(noUrl.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noUrl).resultCode)

        val gate = Robolectric.buildActivity(FentarexConsentActivity::class.java,
            Intent(bare).putExtra("fentarex_consent_url", consentUrl("v-terms"))).setup().get()
        gate.close()
        gate.webView().callBridge("onAccept")
        assertTrue(gate.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).resultCode)
        assertNull(shadowOf(gate).resultIntent)
    }
}
