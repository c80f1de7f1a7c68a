/*
 * Resolves a set of domains to IPv4 address strings away from the caller's thread. resolve moves
 * to Dispatchers.IO, and lookupAll submits one lookup per domain to the pool, then waits on each
 * future. A domain that fails, times out or has no IPv4 address gets no key in the map, so callers
 * must read a missing key as unresolved.
 */
package app.alrinor.vpn.desktop.net

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.DomainResolver
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop-[DomainResolver]: resolves bypass domains to IPv4 addresses via
 * [InetAddress.getAllByName] on daemon threads.
 */
class DesktopDomainResolver : DomainResolver {

    /**
     * A cached pool starts a thread per concurrent lookup, and daemon threads keep a stuck DNS
     * call from holding the JVM open.
     */
    private val lookups = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "domain-bypass-resolve").apply { isDaemon = true }
    }

    override suspend fun resolve(domains: Set<String>): Map<String, List<String>> {
        if (domains.isEmpty()) return emptyMap()
        return withContext(Dispatchers.IO) { lookupAll(domains) }.also {
            AppLog.i(TAG, "домены обхода разрешены: ${it.size} из ${domains.size}")
        }
    }

    /**
     * One shared [DEADLINE_MS] budget across the whole set: lookups run in
     * parallel and a dead domain costs 2 s, not 2 s each.
     */
    private fun lookupAll(domains: Set<String>): Map<String, List<String>> {
        val deadline = System.currentTimeMillis() + DEADLINE_MS
        val pending = domains.map { domain ->
            domain to lookups.submit<List<String>> { lookup(domain) }
        }
        val out = LinkedHashMap<String, List<String>>()
        var timedOut = 0
        pending.forEach { (domain, future) ->
            val left = deadline - System.currentTimeMillis()
            // The budget shrinks as earlier futures are awaited. Once it is spent, a zero timeout
            // still returns results that are already done, so a domain that finished at 1.5 s is
            // kept even if checked at 2.5 s.
            val addrs = runCatching { future.get(left.coerceAtLeast(0), TimeUnit.MILLISECONDS) }
                .getOrElse {
                    // Interrupts a lookup that is still blocked, so it doesn't hold a pool thread.
                    future.cancel(true)
                    timedOut++
                    emptyList()
                }
            if (addrs.isNotEmpty()) out[domain] = addrs
        }
        if (timedOut > 0) {
            AppLog.w(TAG, "$timedOut имён не уложились в $DEADLINE_MS мс — подключение идёт без них")
        }
        return out
    }

    private fun lookup(host: String): List<String> = runCatching {
        InetAddress.getAllByName(host)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .distinct()
    }.getOrDefault(emptyList())

    private companion object {
        const val TAG = "DomainResolver"
        const val DEADLINE_MS = 2_000L
    }
}
