/*
 * Checks outbound connectivity by opening TCP connections to several hosts at once on the IO
 * dispatcher. It sends a fixed TLS ClientHello and reports success if any host answers with at
 * least one byte. Each attempt connects, writes and reads under the same timeout, and any
 * exception counts as failure.
 */
package app.alrinor.vpn.tunnel

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class TcpEgressProbe(
    private val hosts: List<String> = DEFAULT_HOSTS,
    private val port: Int = DEFAULT_PORT,
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val socketFactory: () -> Socket = { Socket() },
) : EgressProbe {

    override suspend fun hasEgress(): Boolean = withContext(Dispatchers.IO) {
        coroutineScope {
            // awaitAll waits for every attempt to finish before the results are checked. The
            // result therefore waits on the slowest host, which can take up to the connect timeout
            // plus the read timeout. An empty host list gives false.
            hosts.map { host -> async { roundTrip(host) } }.awaitAll().any { it }
        }
    }

    private fun roundTrip(host: String): Boolean =
        runCatching {
            socketFactory().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                out.write(CLIENT_HELLO)
                out.flush()
                // read returns -1 when the peer closes without sending data, and that counts as no
                // egress.
                socket.getInputStream().read() >= 0
            }
        }.getOrDefault(false)

    private companion object {
        val DEFAULT_HOSTS = listOf("1.1.1.1", "1.0.0.1")
        const val DEFAULT_PORT = 443
        const val DEFAULT_TIMEOUT_MS = 3000

        // Minimal TLS ClientHello: record header, handshake header, version,
        // zeroed random, empty session id, one cipher suite, null compression.
        val CLIENT_HELLO = byteArrayOf(
            0x16,
            0x03,
            0x01,
            0x00,
            0x2d,
            0x01,
            0x00,
            0x00,
            0x29,
            0x03,
            0x03,
        ) + ByteArray(32) +
            byteArrayOf(
                0x00,
                0x00,
                0x02,
                0x00,
                0x2f,
                0x01,
                0x00,
            )
    }
}
