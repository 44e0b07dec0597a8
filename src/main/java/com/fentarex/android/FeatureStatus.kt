package com.fentarex.android

/**
 * Status of a feature.
 */
enum class FeatureStatus {
    ENABLED,
    DISABLED,
    GREYED,
    HIDDEN,
    UPSELL,
    NEW,
    BETA,
    COMING_SOON,
}
