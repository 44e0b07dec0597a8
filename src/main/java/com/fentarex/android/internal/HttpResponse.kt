package com.fentarex.android.internal

/**
 * Small immutable HTTP response snapshot.
 */
internal data class HttpResponse(val status: Int, val body: Map<String, Any?>)
