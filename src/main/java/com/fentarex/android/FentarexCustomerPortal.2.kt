package com.fentarex.android

/** Default callback scheme the portal redirects back to. */
const val PORTAL_CALLBACK_SCHEME = "oneloandroid"

/** Portal event values treated as revoking the session. */
val PORTAL_REVOKE_EVENTS: Set<String> = setOf(
    "account_deletion_scheduled",
    "account_revoked",
    "session_compromised",
)
