package com.fentarex.android

/**
 * event is nullable and independent of dismissed; both may be set.
 */
data class CustomerPortalResult(
    /** True when the customer dismissed the portal, or its code exchange or sign-out failed. */
    val dismissed: Boolean,
    /** Optional event name. */
    val event: String? = null,
)
