package com.fentarex.android

/**
 * Default timestamp is epoch seconds with millisecond fraction, e.g. 1500 ms gives 1.5.
 */
class MonitorBreadcrumb(
    val category: MonitorBreadcrumbCategory,
    val message: String,
    val timestamp: Double = System.currentTimeMillis() / 1000.0,
    val data: Map<String, String>? = null,
) {
    /** Serializes the breadcrumb into a map; "data" is only present when set. */
    internal fun toMap(): Map<String, Any?> = buildMap {
        put("category", category.name.lowercase())
        put("message", message)
        put("ts", timestamp)
        if (data != null) put("data", data)
    }
}
