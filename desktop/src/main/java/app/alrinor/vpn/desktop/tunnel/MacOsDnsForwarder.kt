package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog

import java.net.InetAddress

/**
 * Points the macOS system resolver at a [DnsRelay] bound to a loopback address, which forwards each query
 * to the tunnel's resolvers.
 */
object MacOsDnsForwarder {

    private const val TAG = "MacOsDns"

    /** Loopback: nothing off this machine can reach it. */
    const val LISTEN_ADDRESS = "127.0.0.1"
    private const val DNS_PORT = 53

    @Volatile
    private var relay: DnsRelay? = null

    /**
     * Start the relay on [upstreams] (the tunnel's resolvers) and point the system resolver at it.
     * Entries may carry a `/prefix` suffix; entries that do not resolve to an address are skipped.
     */
    fun install(upstreams: List<String>) {
        val targets = upstreams.mapNotNull { it.substringBefore('/').trim().takeIf(String::isNotEmpty) }
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
        if (targets.isEmpty()) {
            AppLog.w(TAG, "the tunnel named no resolver — system DNS left as it was")
            return
        }
        // The previous relay holds port 53 on loopback, so it must be released before a new one
        // can bind there.
        val hadRelay = relay != null
        stopRelay()
        val started = runCatching {
            DnsRelay(InetAddress.getByName(LISTEN_ADDRESS), DNS_PORT, targets).also { it.start() }
        }.onFailure {
            if (hadRelay) MacOsNetwork.restoreDns()
            AppLog.w(TAG, "cannot bind $LISTEN_ADDRESS:$DNS_PORT (${it.javaClass.simpleName}: ${it.message}) " +
                "— system DNS left as it was, name lookups will go outside the tunnel")
        }.getOrNull() ?: return

        // The system resolver is repointed only after the bind succeeds, so a failed start leaves
        // system DNS untouched.
        relay = started
        MacOsNetwork.setAdapterDns(listOf(LISTEN_ADDRESS))
        AppLog.i(TAG, "system resolver pointed at $LISTEN_ADDRESS:$DNS_PORT → ${targets.joinToString { it.hostAddress }}")
    }

    /** Put the system resolver back and stop the relay. */
    fun uninstall() {
        // The resolver is restored first, so it stops pointing at loopback before the relay goes
        // away.
        MacOsNetwork.restoreDns()
        stopRelay()
    }

    private fun stopRelay() {
        // A failure while stopping is ignored, so the reference is always cleared.
        relay?.let { runCatching { it.stop() } }
        relay = null
    }
}
