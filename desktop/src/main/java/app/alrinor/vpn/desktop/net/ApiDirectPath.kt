package app.alrinor.vpn.desktop.net

import app.alrinor.vpn.desktop.tunnel.LinuxNetwork
import app.alrinor.vpn.desktop.tunnel.WindowsNetwork
import app.alrinor.vpn.logging.AppLog
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * API traffic's own way out past the kill switch.
 *
 * While the path is open, two things go together:
 * - **DNS for the API hostname** is asked directly of [dnsServers] from the physical IPv4 address.
 * - **the connection itself** is bound to that same physical address.
 */
class ApiDirectPath(
    private val findLocalAddress: () -> Inet4Address? = ::physicalIpv4,
    private val dnsServers: List<String> = DIRECT_DNS_SERVERS,
    private val directQuery: (hostname: String, localAddress: Inet4Address, server: String) -> List<Inet4Address> =
        { hostname, local, server -> DirectDnsQuery.resolveA(hostname, local, server) },
    private val systemDns: Dns = Dns.SYSTEM,
) {
    // Volatile so that lookups and new sockets on other threads see open and close at once.
    @Volatile
    private var local: Inet4Address? = null

    /**
     * The addresses each hostname was last resolved to by the system resolver while the path was closed.
     */
    private val remembered = ConcurrentHashMap<String, List<InetAddress>>()

    /**
     * Run whenever the path opens or closes.
     */
    @Volatile
    var onPathChanged: () -> Unit = {}

    val isOpen: Boolean get() = local != null

    /**
     * Reads the physical IPv4 address and binds API connections to it from now on.
     * Returns false when there is no such address.
     */
    fun open(): Boolean {
        val address = try {
            findLocalAddress()
        } catch (e: Throwable) {
            // A link that cannot be read counts as having no address.
            AppLog.w(TAG, "api path: the physical link could not be read: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        if (address == null) {
            AppLog.w(TAG, "api path: no physical IPv4 address to bind to — cannot pass the kill switch")
            return false
        }
        local = address
        AppLog.i(TAG, "api path open: API connections bind to ${address.hostAddress} and bypass the kill switch")
        // The listener runs after local is set, so it already sees isOpen as true. Opening again
        // replaces the address and notifies again.
        onPathChanged()
        return true
    }

    /**
     * Does nothing when the path is already closed.
     */
    fun close() {
        // Listeners are only told when the path was actually open.
        val was = local ?: return
        local = null
        AppLog.i(TAG, "api path closed (was ${was.hostAddress}): API connections follow the route table again")
        onPathChanged()
    }

    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = this@ApiDirectPath.lookup(hostname)
    }

    /**
     * Sockets from this factory are bound to the physical address while the path is open.
     */
    val socketFactory: SocketFactory = object : SocketFactory() {
        // Binding has to happen before connect, because a connected socket can no longer be bound.
        override fun createSocket(): Socket {
            val socket = Socket()
            bindIfOpen(socket)
            return socket
        }

        // These go through createSocket() so they are bound as well.
        override fun createSocket(host: String, port: Int): Socket = createSocket().apply {
            connect(InetSocketAddress(host, port))
        }

        override fun createSocket(address: InetAddress, port: Int): Socket = createSocket().apply {
            connect(InetSocketAddress(address, port))
        }

        // The caller's own local address is used as given. The path's address is not applied here.
        override fun createSocket(
            host: String, port: Int, localHost: InetAddress, localPort: Int,
        ): Socket = Socket(host, port, localHost, localPort)

        override fun createSocket(
            address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int,
        ): Socket = Socket(address, port, localAddress, localPort)
    }

    /**
     * While the path is closed, the system resolver answers and its answer is remembered.
     * While it is open, the direct resolvers are asked in turn, then the remembered IPv4 addresses,
     * then the system resolver's IPv4 addresses.
     */
    internal fun lookup(hostname: String): List<InetAddress> {
        // The state is read once so one lookup uses one path state even if close runs meanwhile.
        // Only a non-empty system answer is remembered, so an empty one never wipes the previous
        // entry.
        val address = local
            ?: return systemDns.lookup(hostname).also { answer ->
                if (answer.isNotEmpty()) remembered[hostname] = answer
            }

        for (server in dnsServers) {
            val answer = try {
                directQuery(hostname, address, server)
            } catch (e: Throwable) {
                AppLog.w(TAG, "api path: $server did not resolve $hostname: ${e.javaClass.simpleName}: ${e.message}")
                emptyList()
            }
            // An empty answer counts as a failure, so the next server is tried. The order of
            // dnsServers is the order of preference.
            if (answer.isNotEmpty()) return answer
        }

        // No direct resolver answered: use the addresses from the last system lookup.
        remembered[hostname]?.filterIsInstance<Inet4Address>()?.takeIf { it.isNotEmpty() }?.let { stale ->
            AppLog.w(TAG, "api path: $hostname did not resolve directly — using the addresses it had last time")
            // Only IPv4 addresses are kept, since the socket is bound to an IPv4 address and could
            // not reach an IPv6 one.
            return stale
        }

        // Last resort: the system resolver.
        val system = systemDns.lookup(hostname).filterIsInstance<Inet4Address>()
        if (system.isNotEmpty()) return system

        // OkHttp's Dns contract expects UnknownHostException when a hostname cannot be resolved.
        throw UnknownHostException("$hostname: no IPv4 address reachable past the kill switch")
    }

    private fun bindIfOpen(socket: Socket) {
        val address = local ?: return
        try {
            // Port 0 lets the system choose a free local port.
            socket.bind(InetSocketAddress(address, 0))
        } catch (e: IOException) {
            // The socket stays unbound and follows the route table.
            AppLog.w(TAG, "api path: could not bind to ${address.hostAddress}: ${e.message} — this connection follows the route table")
        }
    }

    companion object {
        private const val TAG = "ApiDirectPath"

        /**
         * Resolvers asked directly while the path is open.
         */
        val DIRECT_DNS_SERVERS = listOf("1.1.1.1", "77.88.8.8")

        /**
         * An address that cannot be parsed throws here. open treats that as having no address.
         */
        fun physicalIpv4(): Inet4Address? {
            val link = WindowsNetwork.physicalLink()
            // The first IPv4 address of the physical link.
            return link?.addresses?.firstNotNullOfOrNull { cidr ->
                (java.net.InetAddress.getByName(cidr.address) as? Inet4Address)
            }
        }

        // An address that cannot be parsed is skipped instead of ending the search.
        fun linuxPhysicalIpv4(): Inet4Address? {
            val link = LinuxNetwork.physicalLink()
            return link?.addresses?.firstNotNullOfOrNull { cidr ->
                runCatching { java.net.InetAddress.getByName(cidr.address) as? Inet4Address }.getOrNull()
            }
        }
    }
}
