package com.fentarex.android

/**
 * Result of a form shown to the user.
 */
data class FormResult(
    val success: Boolean,
    val message: String? = null,
)
