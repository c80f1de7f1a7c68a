@file:JvmName("LocationsPresentationKt")

package app.alrinor.vpn.ui

import java.util.Locale

// Builds the regional-indicator flag for a two-letter country code as a surrogate pair per letter.
fun flagEmoji(countryCode: String): String? {
    if (countryCode.length != 2) return null
    val base = 0x1F1E6
    val upper = countryCode.uppercase(Locale.ROOT)
    return buildString {
        // The lambda is inlined, so the `return null` exits flagEmoji entirely on any non-letter.
        upper.forEach { c ->
            if (c !in 'A'..'Z') return null
            // For "US", 'U' gives 0x1F1E6 + 20 = 0x1F1FA, split into 0xD83C and 0xDDFA.
            val codePoint = base + (c.code - 'A'.code)
            val high = '\uD800' +
                ((codePoint - 0x10000) ushr 10)
            val low = '\uDC00' +
                ((codePoint - 0x10000) and 0x3FF)
            append(high)
            append(low)
        }
    }
}
