package app.alrinor.vpn.desktop.net

import app.alrinor.vpn.net.EndpointProbe
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.SocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes reachability by opening a real TCP connection with a socket from [sockets].
 * Null means the endpoint could not be parsed or the probe could not be taken.
 */
class SocketEndpointProbe(
    private val sockets: SocketFactory = SocketFactory.getDefault(),
) : EndpointProbe {

    /** Runs on Dispatchers.IO because resolving and `connect()` block. */
    override suspend fun tcpReachable(endpoint: String, timeoutMs: Long): Boolean? =
        withContext(Dispatchers.IO) {
            val (host, port) = EndpointProbe.split(endpoint) ?: return@withContext null
            try {
                // An unknown host throws UnknownHostException, an IOException, so it is reported
                // as false.
                val address = InetAddress.getByName(host)
                sockets.createSocket().use { socket ->
                    // A socket already bound to an IPv4 address cannot reach an IPv6 target,
                    // so the answer is unknown rather than "unreachable".
                    if (address is Inet6Address && socket.localAddress is Inet4Address && socket.isBound) {
                        null
                    } else {
                        // A blocked connect() does not notice coroutine cancellation, so closing
                        // the socket is the way to abort it.
                        EndpointProbe.abortingOnCancel(socket::close) {
                            // A timeout of 0 lets connect() wait without limit.
                            socket.connect(InetSocketAddress(address, port), timeoutMs.toInt())
                        }
                        true
                    }
                }
            } catch (e: IOException) {
                // Refused, timed out and unresolvable all count as unreachable.
                false
            }
        }

}
