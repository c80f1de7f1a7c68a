package app.alrinor.vpn.tunnel

import app.alrinor.vpn.platform.epochMillis

/**
 * Last addresses seen per domain — united across syncs inside a TTL
 * window, never replaced by the latest reply. A learnt address only
 * ever adds, and ages out on its own.
 */
internal class DomainAddressCache(private val nowMillis: () -> Long = ::epochMillis) {

    private data class Seen(val address: String, val at: Long)

    private val byDomain = LinkedHashMap<String, MutableList<Seen>>()

    /** Unite the [fresh] reply into the memory, then return what survives. */
    fun merge(fresh: Map<String, List<String>>): Map<String, List<String>> {
        val now = nowMillis()
        for ((domain, addresses) in fresh) {
            val seen = byDomain.getOrPut(domain) { mutableListOf() }
            for (address in addresses) {
                // Removing first moves the address to the end with a new stamp, keeping each list
                // oldest first for the cap below.
                seen.removeAll { it.address == address } // re-stamp, not duplicate
                seen.add(Seen(address, now))
            }
        }
        val out = LinkedHashMap<String, List<String>>()
        for ((domain, seen) in byDomain) {
            // This runs for every domain, including those absent from this reply; an age of
            // exactly the TTL is kept.
            seen.removeAll { now - it.at > ADDRESS_TTL_MS }
            // Cap the addresses kept per domain.
            while (seen.size > MAX_ADDRESSES_PER_DOMAIN) seen.removeAt(0) // oldest first
            // A domain left empty stays in memory but is not returned.
            if (seen.isNotEmpty()) out[domain] = seen.map { it.address }
        }
        return out
    }

    /** Forget domains no longer selected. */
    fun retain(domains: Set<String>) {
        byDomain.keys.retainAll(domains)
    }

    fun clear() = byDomain.clear()

    companion object {

        /** Addresses not seen again within six hours are dropped. */
        const val ADDRESS_TTL_MS = 6L * 60 * 60 * 1000

        /** Most addresses kept per domain. */
        const val MAX_ADDRESSES_PER_DOMAIN = 16
    }
}
