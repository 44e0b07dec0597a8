package com.fentarex.android.internal

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal JSON-over-HTTP client on [HttpURLConnection]; requests run on [Dispatchers.IO].
 */
internal object HttpClient {
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse =
        request("GET", url, null, headers)

    suspend fun post(
        url: String,
        body: Map<String, Any?> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse = request("POST", url, JSONObject(body).toString(), headers)

    private suspend fun request(
        method: String, url: String, body: String?, headers: Map<String, String>,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            for ((k, v) in headers) setRequestProperty(k, v)
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
            }
            val status = conn.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            HttpResponse(status, parse(text))
        } finally {
            conn.disconnect()
        }
    }

    /** A JSON object becomes a map whose arrays are lists of their elements; anything else is empty. */
    private fun parse(text: String): Map<String, Any?> {
        val obj = try { JSONObject(text) } catch (_: Exception) { return emptyMap() }
        return obj.keys().asSequence().associateWith { key ->
            when (val v = obj.get(key)) {
                is JSONArray -> List(v.length()) { v.get(it) }
                JSONObject.NULL -> null
                else -> v
            }
        }
    }
}
