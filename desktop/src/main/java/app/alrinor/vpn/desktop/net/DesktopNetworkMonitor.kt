package app.alrinor.vpn.desktop.net

import app.alrinor.vpn.net.NetworkMonitor
import app.alrinor.vpn.net.NetworkStatus
import java.net.Inet6Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Desktop-[NetworkMonitor]: IPv6 capability read from the addresses of the
 * interfaces that are up. The answer is cached for [CACHE_NANOS].
 */
class DesktopNetworkMonitor : NetworkMonitor {

    override val status: StateFlow<NetworkStatus> = MutableStateFlow(NetworkStatus.UNKNOWN)

    /** Time of the last check (nanoTime) and its answer. */
    @Volatile
    private var cached: Pair<Long, Boolean?>? = null

    /** The current status with a fresh (or cached) IPv6 answer; `null` when it is unknown. */
    override fun current(): NetworkStatus {
        return status.value.copy(ipv6 = ipv6())
    }

    /** [classify] over the interfaces; a failed enumeration gives `null`. */
    private fun ipv6(): Boolean? {
        val now = System.nanoTime()
        // A subtraction of nanoTime values keeps the age comparison correct even if the counter
        // wraps.
        cached?.let { (at, value) ->
            if (now - at < CACHE_NANOS) return value
        }
        // A failed enumeration is cached as null too, so it is not retried until the cache
        // expires.
        val value = runCatching { ipv6Kind() }.getOrNull()
        cached = now to value
        return value
    }

    private fun ipv6Kind(): Boolean? {
        val addresses = NetworkInterface.getNetworkInterfaces()?.asSequence().orEmpty()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet6Address>()
            .map { it.address }
            .toList()
        return classify(addresses)
    }

    companion object {
        /**
         * 10_000_000_000 ns is 10 s.
         */
        private const val CACHE_NANOS = 10_000_000_000L

        /**
         * `true` with a global IPv6 address, `false` with no 2000::/3 address at all,
         * `null` when only Teredo or 6to4 addresses are present.
         */
        fun classify(addresses: List<ByteArray>): Boolean? = when {
            addresses.any(::isGlobalIpv6) -> true
            // The mask keeps the top three bits. 001 marks 2000::/3, so a first byte from 0x20 to
            // 0x3F matches.
            addresses.none { it.size == 16 && it[0].toInt() and 0xE0 == 0x20 } -> false
            else -> null
        }

        /** A 2000::/3 address that is neither Teredo nor 6to4. */
        fun isGlobalIpv6(address: ByteArray): Boolean {
            if (address.size != 16 || address[0].toInt() and 0xE0 != 0x20) return false
            val top = ((address[0].toInt() and 0xFF) shl 8) or (address[1].toInt() and 0xFF)
            val next = ((address[2].toInt() and 0xFF) shl 8) or (address[3].toInt() and 0xFF)
            // Teredo is 2001:0000::/32, so both the first and second 16-bit groups must match.
            if (top == 0x2001 && next == 0) return false // Teredo
            // 6to4 is 2002::/16, so only the first 16-bit group is checked.
            return top != 0x2002 // 6to4
        }
    }
}
