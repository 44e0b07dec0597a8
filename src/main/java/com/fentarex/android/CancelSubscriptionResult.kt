package com.fentarex.android

/**
 * cancelsAt is a raw string, nullable regardless of cancelAtPeriodEnd.
 */
data class CancelSubscriptionResult(
    /** True when the subscription cancels at period end (non-immediate). */
    val cancelAtPeriodEnd: Boolean,
    /** Timestamp of the cancellation date, if returned. */
    val cancelsAt: String? = null,
)
