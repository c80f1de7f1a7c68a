package app.alrinor.vpn.shared

/**
 * Pure core of the app-label search. "Starts with" is word-anchored, not a raw
 * prefix: the match must be immediately followed by a non-letter-or-digit or by
 * end of string, so the query "rs" matches "RS Hub" but not "Rsync", and
 * "calc" does not match "calculator". Case-insensitive.
 */
object DisplayNames {

    /** True when [value] starts with [word] (case-insensitive) and the character
     * right after the match is not a letter or digit (or the match ends the string),
     * i.e. [word] is the first whole word of [value]. */
    fun startsWithWord(value: String, word: String): Boolean {
        // An empty query would otherwise match every value, since every string starts with the
        // empty string.
        if (word.isEmpty()) return false
        if (!value.startsWith(word, ignoreCase = true)) return false
        // The length check short-circuits first, so value[word.length] is read only when value is
        // longer than the match.
        return value.length == word.length || !value[word.length].isLetterOrDigit()
    }
}
