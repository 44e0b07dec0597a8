/*
 * Fixed set of categories a MonitorBreadcrumb can be tagged with.
 */
package com.fentarex.android

enum class MonitorBreadcrumbCategory {
    /**
     * MonitorBreadcrumb.toMap writes these lowercased, so HTTP becomes "http".
     */
    NAVIGATION, HTTP, FEATURE, LIFECYCLE, USER, INFO, ERROR
}
