package app.alrinor.vpn.tunnel

/**
 * CIDRs that stay direct in SMART mode: a fixed private/loopback set plus the
 * Russian list parsed from raw lines.
 */
object RussiaRoutes {
    val PRIVATE: List<String> = listOf(
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.168.0.0/16",
    )

    /**
     * Parses raw lines (one CIDR each; blanks and `#` comments dropped) into
     * routes, with [PRIVATE] first.
     */
    fun fromRawLines(lines: Sequence<String>): List<String> {
        // Entries are only trimmed, not checked for CIDR syntax.
        val ru = lines.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toList()
        // PRIVATE always comes first, even for empty input, and overlapping entries are not
        // removed.
        return PRIVATE + ru
    }
}
