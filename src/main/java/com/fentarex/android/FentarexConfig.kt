package com.fentarex.android

/**
 * Settings shared by the SDK's entry points.
 *
 * @property publishableKey  The app's publishable key.
 * @property apiUrl          Base URL of the Fentarex backend, without a trailing slash.
 * @property callbackScheme  Scheme the customer portal returns to; a blank one falls back to
 *   [PORTAL_CALLBACK_SCHEME].
 * @property environment     Optional environment name attached to monitor events.
 * @property autoPresentConsentGate  When true, the consent gate checks itself on every resume of
 *   the activity that registered it.
 */
data class FentarexConfig(
    val publishableKey: String,
    val apiUrl: String,
    val callbackScheme: String = PORTAL_CALLBACK_SCHEME,
    val environment: String? = null,
    val autoPresentConsentGate: Boolean = true,
)
