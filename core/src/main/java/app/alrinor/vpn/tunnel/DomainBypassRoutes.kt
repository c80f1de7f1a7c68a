/*
 * Filters resolved domain addresses into a capped, de-duplicated list of single-host bypass
 * routes. select turns each address into a /32 route. It then rejects addresses that are
 * malformed, that overlap the reserved ranges or a non-global range, or that would push the list
 * past MAX_BYPASS_ROUTES. Every rejection goes through one local helper, which counts all of them
 * but keeps details only for the first few.
 */
package app.alrinor.vpn.tunnel

object DomainBypassRoutes {

    /** Upper bound on the number of bypass routes returned. */
    const val MAX_BYPASS_ROUTES = 256

    /** Skips kept in detail; skippedCount still counts all skips. */
    const val MAX_REPORTED_SKIPS = 10

    data class Skipped(val domain: String, val address: String, val reason: SkipReason)

    enum class SkipReason { MALFORMED, NOT_GLOBAL, OVERLAPS_TUNNEL, OVER_CAP }

    data class Selection(
        val routes: List<LocalNetworkRoutes.Cidr> = emptyList(),
        val skipped: List<Skipped> = emptyList(),
        val skippedCount: Int = 0,
    ) {
        val isEmpty get() = routes.isEmpty()
    }

    fun select(
        resolved: Map<String, List<String>>,
        reserved: List<LocalNetworkRoutes.Cidr>,
    ): Selection {
        // Reserved entries that fail to normalize are dropped here, so they block nothing.
        val reservedCore = reserved.mapNotNull { LocalNetworkRoutes.normalize(it) }
        // Insertion-ordered set: duplicates collapse and routes keep first-seen order.
        val seen = LinkedHashSet<LocalNetworkRoutes.Cidr>()
        val skipped = mutableListOf<Skipped>()
        var skippedCount = 0
        // For example, 15 rejections leave skippedCount at 15 but only the first 10 in skipped.
        fun reject(domain: String, address: String, reason: SkipReason) {
            skippedCount++
            if (skipped.size < MAX_REPORTED_SKIPS) skipped += Skipped(domain, address, reason)
        }
        for ((domain, addresses) in resolved) {
            for (address in addresses) {
                val host = address.trim()
                val cidr = LocalNetworkRoutes.parse("$host/32")
                    ?.let { LocalNetworkRoutes.normalize(it) }
                if (cidr == null) {
                    reject(domain, host, SkipReason.MALFORMED)
                    continue
                }
                // This is checked before NON_GLOBAL, so an address in both ranges is reported as
                // OVERLAPS_TUNNEL.
                if (reservedCore.any { LocalNetworkRoutes.overlap(it, cidr) }) {
                    reject(domain, host, SkipReason.OVERLAPS_TUNNEL)
                    continue
                }
                if (NON_GLOBAL.any { LocalNetworkRoutes.overlap(it, cidr) }) {
                    reject(domain, host, SkipReason.NOT_GLOBAL)
                    continue
                }
                // Repeats are dropped silently before the cap check, so they never count as skips
                // or as OVER_CAP.
                if (cidr in seen) continue
                if (seen.size >= MAX_BYPASS_ROUTES) {
                    reject(domain, host, SkipReason.OVER_CAP)
                    continue
                }
                seen += cidr
            }
        }
        return Selection(seen.toList(), skipped, skippedCount)
    }

    private val NON_GLOBAL = listOf(
        LocalNetworkRoutes.Cidr("0.0.0.0", 8),
        LocalNetworkRoutes.Cidr("10.0.0.0", 8),
        LocalNetworkRoutes.Cidr("100.64.0.0", 10),
        LocalNetworkRoutes.Cidr("127.0.0.0", 8),
        LocalNetworkRoutes.Cidr("169.254.0.0", 16),
        LocalNetworkRoutes.Cidr("172.16.0.0", 12),
        LocalNetworkRoutes.Cidr("192.168.0.0", 16),
        LocalNetworkRoutes.Cidr("224.0.0.0", 3),
    )
}
