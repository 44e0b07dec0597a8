package com.fentarex.android

/**
 * Result payload of a consent prompt.
 *
 * @property accepted `true` when the user granted consent.
 * @property declined `true` when the user explicitly declined.
 * @property dismissed `true` when the user closed the prompt without
 *   explicitly accepting or declining.
 */
data class ConsentResult(
    val accepted: Boolean = false,
    val declined: Boolean = false,
    val dismissed: Boolean = false,
)
