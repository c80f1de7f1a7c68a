/*
 * Chooses the first candidate tunnel subnet that overlaps none of the occupied interface
 * addresses, and returns DEFAULT when every candidate collides. Before comparing, it drops
 * occupied entries whose address is not dotted IPv4 and clamps their prefix lengths to 0..32.
 */
package app.alrinor.vpn.tunnel

object TunAddress {

    const val DEFAULT = "172.19.0.1/30"

    val CANDIDATES = listOf(
        DEFAULT,
        "172.31.244.1/30",
        "10.253.7.1/30",
        "100.117.3.1/30",
        "192.168.243.1/30",
    )

    fun pick(occupied: List<Occupied>): String {
        val taken = occupied.mapNotNull { occ ->
            occ.address.toIpv4()?.let { ip ->
                Cidr(ip, occ.prefixLength.coerceIn(0, 32))
            }
        }
        return CANDIDATES.firstOrNull { candidate ->
            val cidr = candidate.parseCidr() ?: return@firstOrNull false
            taken.none { it.overlaps(cidr) }
        } ?: DEFAULT
    }

    data class Occupied(val address: String, val prefixLength: Int)

    private data class Cidr(val ip: Long, val prefixLength: Int) {
        fun overlaps(other: Cidr): Boolean {
            val bits = minOf(prefixLength, other.prefixLength)
            if (bits == 0) return true
            val mask = (-1L shl (32 - bits)) and 0xFFFFFFFFL
            return (ip and mask) == (other.ip and mask)
        }
    }

    private fun String.parseCidr(): Cidr? {
        val slash = indexOf('/')
        if (slash <= 0) return null
        val ip = substring(0, slash).toIpv4() ?: return null
        val prefix = substring(slash + 1).toIntOrNull()
            ?.takeIf { it in 0..32 }
            ?: return null
        return Cidr(ip, prefix)
    }

    private fun String.toIpv4(): Long? {
        val parts = trim().split('.')
        if (parts.size != 4) return null
        return parts.fold(0L) { acc, part ->
            val octet = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            (acc shl 8) or octet.toLong()
        }
    }
}
