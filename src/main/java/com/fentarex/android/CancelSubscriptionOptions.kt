package com.fentarex.android

/**
 * Both reasons are optional; a default instance carries no reason.
 */
data class CancelSubscriptionOptions(
    /** Machine cancel reason code. */
    val reasonCode: String? = null,
    /** Free-text reason supplied by the customer. */
    val reasonText: String? = null,
)
