/*
 * Produces scrubbed copies of monitor metadata and text. scrubMeta walks maps and lists
 * recursively, replacing the whole value under any key that looks sensitive and running every
 * string through the secret-shaped patterns. It records the names of redacted keys and caps
 * nesting depth with a marker entry.
 */
package com.fentarex.android.internal

/**
 * Client-side PII scrubbing for Monitor payloads.
 */
internal object MonitorScrubber {
    const val REDACTED: String = "[REDACTED]"

    private const val MAX_DEPTH = 10

    private val PII_KEY_SUBSTRINGS = listOf(
        "password", "passwd", "secret", "token", "api_key", "apikey",
        "authorization", "cookie", "credential", "private_key",
        "client_secret", "cvv", "ssn",
    )
    private val PII_KEY_SEGMENTS = setOf("key")

    private val VALUE_PATTERNS = listOf(
        Regex("""(?<![A-Za-z0-9])Bearer\s+[A-Za-z0-9\-._~+/]+=*""", RegexOption.IGNORE_CASE),
        Regex("""(?<![A-Za-z0-9])eyJ[A-Za-z0-9\-_]+\.[A-Za-z0-9\-_]+\.[A-Za-z0-9\-_]+(?![A-Za-z0-9])"""),
        Regex("""(?<![A-Za-z0-9])(?:sk|pk|rk)_(?:live|test)_[A-Za-z0-9]{16,}(?![A-Za-z0-9])"""),
        Regex("""(?<![A-Za-z0-9])onelo_(?:pk|sk|rk)_(?:live|test)_[A-Za-z0-9]{8,}(?![A-Za-z0-9])"""),
        Regex("""(?<![A-Za-z0-9])(?:4[0-9]{3}|5[1-5][0-9]{2}|3[47][0-9]{2}|6(?:011|5[0-9]{2}))[\s-][0-9]{4}[\s-][0-9]{4}[\s-][0-9]{4}(?![A-Za-z0-9])"""),
        Regex("""(?<![A-Za-z0-9])(?:4|5[1-5]|6(?:011|5))[0-9]{14,}(?![0-9])"""),
        Regex("""(?<![A-Za-z0-9])3[47][0-9]{13,}(?![0-9])"""),
    )

    fun isPiiKey(key: String): Boolean {
        val lower = key.lowercase()
        if (PII_KEY_SUBSTRINGS.any { lower.contains(it) }) return true
        // Splits on '-' or '_' and matches whole segments, so "x-key" is redacted while "keys" and
        // "monkey" are not.
        return lower.split(Regex("[-_]")).any { it in PII_KEY_SEGMENTS }
    }

    /**
     * Patterns are applied in list order, each one seeing the previous replacements; null text
     * stays null.
     */
    fun scrubText(text: String?): String? =
        text?.let { VALUE_PATTERNS.fold(it) { acc, re -> acc.replace(re, REDACTED) } }

    /**
     * Redact PII-suggestive keys and secret-shaped string values in [meta].
     * Returns a scrubbed copy; never mutates the input. Lists containing
     * maps are walked like maps.
     */
    fun scrubMeta(meta: Map<String, Any?>?): Map<String, Any?>? {
        if (meta == null) return null
        val redactedKeys = mutableListOf<String>()
        val scrubbed = scrubMap(meta, 0, redactedKeys).toMutableMap()
        if (redactedKeys.isNotEmpty()) {
            // The list holds the names of keys redacted at every depth, duplicates included, and
            // is written at the top level, replacing any existing entry of that name.
            scrubbed["_fentarex_redacted"] = redactedKeys.sorted()
        }
        return scrubbed
    }

    private fun scrubMap(
        input: Map<*, *>,
        depth: Int,
        redactedKeys: MutableList<String>,
    ): Map<String, Any?> {
        // With MAX_DEPTH 10 and the top map at depth 0, a map nested ten levels down becomes this
        // marker.
        if (depth >= MAX_DEPTH) return mapOf("_fentarex_depth_exceeded" to true)
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in input) {
            val key = k.toString()
            // Key checks run before values are inspected, so any value type under a sensitive key
            // is replaced.
            if (isPiiKey(key)) {
                out[key] = REDACTED
                redactedKeys.add(key)
                continue
            }
            out[key] = scrubValue(v, depth, redactedKeys)
        }
        return out
    }

    private fun scrubValue(v: Any?, depth: Int, redactedKeys: MutableList<String>): Any? = when (v) {
        is String -> scrubText(v)
        is Map<*, *> -> scrubMap(v, depth + 1, redactedKeys)
        is List<*> -> {
            // Lists count as a nesting level, so a list found at depth 9 becomes the marker.
            if (depth + 1 >= MAX_DEPTH) mapOf("_fentarex_depth_exceeded" to true)
            else v.map { scrubValue(it, depth + 1, redactedKeys) }
        }
        else -> v
    }
}
