package com.fentarex.android

/**
 * Options for a feedback form.
 */
data class FeedbackOptions(
    val type: String? = null,
    val area: String? = null,
    val userId: String? = null,
)
