package app.alrinor.vpn.tunnel

/**
 * A domain list split into [exact] host names and leading-dot [suffixes].
 */
data class RussiaDomains(
    val exact: List<String>,
    val suffixes: List<String>,
) {
    val isEmpty: Boolean get() = exact.isEmpty() && suffixes.isEmpty()

    companion object {
        val EMPTY = RussiaDomains(emptyList(), emptyList())

        /**
         * Classifies raw lines (trimmed; blanks and `#` comments dropped):
         * leading-dot `.` → suffix (kept with the dot), anything else → exact.
         */
        fun fromRawLines(lines: Sequence<String>): RussiaDomains {
            val exact = ArrayList<String>()
            val suffixes = ArrayList<String>()
            // Only lines whose trimmed text starts with # are dropped; a # later in an entry stays
            // part of it.
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { entry ->
                    when {
                        // The leading dot is kept; an entry without one goes to exact.
                        entry.startsWith(".") -> suffixes.add(entry)
                        else -> exact.add(entry)
                    }
                }
            // Input order is kept and duplicates are not removed.
            return RussiaDomains(exact, suffixes)
        }
    }
}
