package app.alrinor.vpn.api

/**
 * Values with spaces or punctuation don't match; the first matching field wins.
 */
private val ERROR_FIELD = Regex("\"error\"\\s*:\\s*\"([A-Za-z0-9_]+)\"")

// Extracts the machine-readable code from the `"error"` field of an error
// response body. Only identifier-like string values count as a code.
internal fun apiErrorCodeIn(body: String): String? =
    ERROR_FIELD.find(body)?.groupValues?.getOrNull(1)
