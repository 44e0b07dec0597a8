package com.fentarex.android

/** A signed-in session; [accessToken] is sent as the bearer. */
data class FentarexSession(val accessToken: String)

/**
 * The host app's authentication, handed in on every call; the SDK never creates one.
 */
interface FentarexAuth {
    /** The current session, or null when nobody is signed in. */
    suspend fun getSession(): FentarexSession?

    /** Exchanges a code returned by the customer portal for a session. */
    suspend fun exchangeCode(code: String)

    /** Signs the user out, for example after declining a required consent. */
    suspend fun signOut()

    /** Signs the user out because the backend revoked the account or session. */
    suspend fun signOutRevoked()
}
