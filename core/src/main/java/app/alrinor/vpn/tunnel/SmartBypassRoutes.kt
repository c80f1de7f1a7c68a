/*
 * Turns a text list of CIDR lines into routes to keep outside the tunnel, keeping only globally
 * routable ones. select trims each line, skips blanks and # comments, then parses and normalizes
 * the rest. It rejects entries that overlap the caller's reserved ranges or the fixed NON_GLOBAL
 * table. It returns the kept routes plus a capped report of the skipped ones.
 */
package app.alrinor.vpn.tunnel

/**
 * Filters the effective-bypass list to GLOBAL-only routes, discarding non-global,
 * reserved-overlap and malformed entries. Pure: zero android/amneziawg imports.
 */
object SmartBypassRoutes {
    data class Skipped(val cidr: String, val reason: SkipReason)
    enum class SkipReason { MALFORMED, NOT_GLOBAL, OVERLAPS_TUNNEL }
    data class Selection(
        val bypass: List<LocalNetworkRoutes.Cidr> = emptyList(),
        val skipped: List<Skipped> = emptyList(),
        val skippedCount: Int = 0,
    )

    const val MAX_REPORTED_SKIPS = 10

    // Seeded from RFC1918/loopback/link-local/CGNAT/multicast(224.0/3 covers
    // 224.0.0.0/4 + 240.0.0.0/4)/reserved(0/8).
    private val NON_GLOBAL: List<LocalNetworkRoutes.Cidr> = listOf(
        LocalNetworkRoutes.Cidr("0.0.0.0", 8),        // reserved
        LocalNetworkRoutes.Cidr("10.0.0.0", 8),       // RFC1918
        LocalNetworkRoutes.Cidr("100.64.0.0", 10),    // CGNAT
        LocalNetworkRoutes.Cidr("127.0.0.0", 8),      // loopback
        LocalNetworkRoutes.Cidr("169.254.0.0", 16),   // link-local
        LocalNetworkRoutes.Cidr("172.16.0.0", 12),    // RFC1918
        LocalNetworkRoutes.Cidr("192.168.0.0", 16),   // RFC1918
        LocalNetworkRoutes.Cidr("224.0.0.0", 3),      // multicast + 240/4
    )

    /**
     * Sets only the starting capacity of the bypass list; more entries just grow it.
     */
    private const val EXPECTED_SIZE = 9_000

    fun select(lines: Sequence<String>, reserved: List<LocalNetworkRoutes.Cidr>): Selection {
        // Reserved ranges that fail to normalize are dropped without being reported.
        val reservedNets = reserved.mapNotNull { LocalNetworkRoutes.normalize(it) }
        val bypass = ArrayList<LocalNetworkRoutes.Cidr>(EXPECTED_SIZE)
        var skipped = mutableListOf<Skipped>()
        var skippedCount = 0
        // Counts every rejection but keeps at most MAX_REPORTED_SKIPS samples: 25 rejects give
        // skippedCount 25 and only the first 10 entries in skipped.
        fun reject(line: String, reason: SkipReason) {
            skippedCount++
            if (skipped.size < MAX_REPORTED_SKIPS) skipped.add(Skipped(line, reason))
        }
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val parsed = LocalNetworkRoutes.parse(line)
            val c = parsed?.let { LocalNetworkRoutes.normalize(it) }
            if (c == null) { reject(line, SkipReason.MALFORMED); continue }
            if (reservedNets.any { LocalNetworkRoutes.overlap(it, c) }) {
                reject(line, SkipReason.OVERLAPS_TUNNEL); continue
            }
            if (NON_GLOBAL.any { LocalNetworkRoutes.overlap(it, c) }) {
                reject(line, SkipReason.NOT_GLOBAL); continue
            }
            bypass.add(c)
        }
        return Selection(bypass, skipped, skippedCount)
    }
}
