package com.fentarex.android

/** How a required consent document is enforced. */
enum class FentarexConsentEnforcement { BLOCK, NOTIFY, UNKNOWN }

/** A consent document version the signed-in user has not accepted yet. */
data class FentarexConsentRequirement(
    val docType: String,
    val versionId: String,
    val version: String,
    val enforcement: FentarexConsentEnforcement,
    /** True when the gate must be shown before the user goes on. */
    val blocking: Boolean,
    /** The document itself, if any. */
    val url: String?,
    /** The page shown in [FentarexConsentActivity], if any. */
    val consentUrl: String?,
)
