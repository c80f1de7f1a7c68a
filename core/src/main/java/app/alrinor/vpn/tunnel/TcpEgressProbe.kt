package app.alrinor.vpn.tunnel

import app.alrinor.vpn.logging.AppLog
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Egress probe for the tunnel: a direct TCP connect + minimal TLS ClientHello to
 * known public IPs on :443, probed in parallel. A host counts as reached when the
 * server sends back at least one byte before the timeout.
 */
class TcpEgressProbe(
    private val hosts: List<String> = DEFAULT_HOSTS,
    private val port: Int = DEFAULT_PORT,
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val socketFactory: () -> Socket = { Socket() },
    private val label: String = "tunnel",
) : EgressProbe {
    override suspend fun hasEgress(): Boolean = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        val reached = coroutineScope {
            // All hosts are awaited even after one succeeds, so elapsed tracks the slowest host.
            // An empty host list yields false.
            hosts.map { host -> async { host to roundTrip(host) } }.awaitAll()
        }.filter { it.second }.map { it.first }
        val elapsed = System.currentTimeMillis() - startedAt
        if (reached.isEmpty()) {
            AppLog.w(TAG, "egress[$label]: nothing came back from ${hosts.joinToString(",")} in $elapsed ms")
        } else {
            AppLog.i(TAG, "egress[$label]: ok via ${reached.joinToString(",")} in $elapsed ms")
        }
        reached.isNotEmpty()
    }

    // Any failure, such as a refused or timed-out connect or an unresolvable host, yields false
    // for this host only.
    private fun roundTrip(host: String): Boolean = runCatching {
        socketFactory().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // The connect and the read each get up to timeoutMs, so one host can take about 6000
            // ms with the defaults.
            socket.soTimeout = timeoutMs
            val output = socket.getOutputStream()
            output.write(CLIENT_HELLO)
            output.flush()
            // read() returns -1 when the server closes without sending anything, which counts as
            // not reached. Any byte, even a TLS alert, counts as reached. A read timeout throws
            // and ends as false.
            socket.getInputStream().read() >= 0
        }
    }.getOrDefault(false)

    private companion object {
        const val TAG = "EgressProbe"
        val DEFAULT_HOSTS: List<String> = listOf("1.1.1.1", "1.0.0.1")
        const val DEFAULT_PORT: Int = 443
        const val DEFAULT_TIMEOUT_MS: Int = 3_000

        // A minimal, valid-enough TLS ClientHello; the probe only needs the server
        // to send something back, not a complete handshake.
        val CLIENT_HELLO: ByteArray = byteArrayOf(
            22, 3, 1, 0, 45, // TLS record, handshake, 45 bytes
            1, 0, 0, 41, // ClientHello, 41 bytes
            3, 3, // TLS 1.2 legacy version
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // random
            0, // session id length
            0, 2, 0, 47, // one cipher suite: TLS_RSA_WITH_AES_128_CBC_SHA
            1, 0, // null compression
        )
    }
}
