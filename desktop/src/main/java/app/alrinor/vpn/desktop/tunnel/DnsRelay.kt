package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Relays DNS: an app's query comes in on the local address the resolver points
 * at, is forwarded to one of the upstream resolvers, and the answer goes back
 * out.
 *
 * Both transports are served: an answer too large for UDP comes back `TC` and a
 * stub resolver retries over TCP. UDP upstreams are tried in order, each a few
 * times with a timeout; TCP connections go to the first upstream that accepts.
 */
class DnsRelay(
    private val listen: InetAddress,
    port: Int,
    private val upstreams: List<InetAddress>,
    private val upstreamPort: Int = DNS_PORT,
) {
    private val requestedPort: Int = port

    @Volatile private var udp: DatagramSocket? = null
    @Volatile private var tcp: ServerSocket? = null
    @Volatile private var workers: ExecutorService? = null
    @Volatile private var servers: List<Thread> = emptyList()

    /** The port this relay answers on, shared by the UDP and TCP listeners. */
    @Volatile var boundPort: Int = 0
        private set

    fun start() {
        val datagram = DatagramSocket(requestedPort, listen)
        // With port 0 the OS picks a free port. TCP then binds that same number so both transports
        // answer on one port.
        boundPort = datagram.localPort
        val stream = try {
            ServerSocket(boundPort, TCP_BACKLOG, listen)
        } catch (e: Throwable) {
            datagram.close()
            throw e
        }
        udp = datagram
        tcp = stream

        val pool = Executors.newCachedThreadPool { command ->
            Thread(command, "alrinor-dns").apply { isDaemon = true }
        }
        workers = pool

        val udpServer = Thread({ serveUdp(datagram, pool) }, "alrinor-dns-udp").apply {
            isDaemon = true
            start()
        }
        val tcpServer = Thread({ serveTcp(stream, pool) }, "alrinor-dns-tcp").apply {
            isDaemon = true
            start()
        }
        servers = listOf(udpServer, tcpServer)
    }

    /** Closing the sockets is what unblocks the server threads - `DatagramSocket`
     *  and `ServerSocket` leave them parked in a native receive/accept that only
     *  a close wakes, so `Thread.interrupt` does nothing here. */
    fun stop() {
        udp?.close()
        // ServerSocket.close declares IOException, and stop() must still go on to release the
        // threads.
        tcp?.let { runCatching { it.close() } }
        udp = null
        tcp = null
        // The wait is bounded so stop() returns even if a server thread does not exit.
        for (thread in servers) runCatching { thread.join(STOP_JOIN_MS) }
        servers = emptyList()
        workers?.shutdownNow()
        workers = null
    }

    private fun serveUdp(server: DatagramSocket, pool: ExecutorService) {
        val buffer = ByteArray(MAX_MESSAGE)
        while (!server.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                server.receive(packet)
            } catch (_: Exception) {
                // An error on an open socket is treated as transient. Only a close ends the loop.
                if (server.isClosed) return
                continue
            }
            // The receive buffer is reused for the next packet, so the query is copied before a
            // worker gets it.
            val query = packet.data.copyOf(packet.length)
            val client = packet.socketAddress
            // After stop() the pool rejects new work. The query is dropped and the loop exits on
            // the closed socket.
            runCatching { pool.execute { forwardUdp(server, client, query) } }
        }
    }

    /**
     * Forward one UDP query, trying each resolver address in turn, several
     * times each. The first answer received is written back to the client.
     */
    private fun forwardUdp(server: DatagramSocket, client: SocketAddress, query: ByteArray) {
        for (upstream in upstreams) {
            repeat(UDP_ATTEMPTS) {
                val answer = runCatching {
                    // Each attempt uses a fresh ephemeral socket, so a late reply to an earlier
                    // attempt is never read as this one's answer.
                    DatagramSocket().use { socket ->
                        socket.soTimeout = UDP_TIMEOUT_MS
                        socket.send(DatagramPacket(query, query.size, upstream, upstreamPort))
                        val buffer = ByteArray(MAX_MESSAGE)
                        val reply = DatagramPacket(buffer, buffer.size)
                        socket.receive(reply)
                        buffer.copyOf(reply.length)
                    }
                }.getOrNull()
                if (answer != null) {
                    runCatching { server.send(DatagramPacket(answer, answer.size, client)) }
                    return
                }
            }
        }
        // Reached only when every upstream failed all attempts. The client gets no reply and its
        // own resolver times out.
        AppLog.w(TAG, "no tunnel resolver answered within ${UDP_TIMEOUT_MS * UDP_ATTEMPTS}ms")
    }

    private fun serveTcp(server: ServerSocket, pool: ExecutorService) {
        while (!server.isClosed) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                if (server.isClosed) return
                continue
            }
            runCatching { pool.execute { forwardTcp(client) } }
                .onFailure { runCatching { client.close() } }
        }
    }

    /**
     * Relays one TCP connection to the first reachable upstream, for as long as
     * both ends stay open. DNS/TCP is length-prefixed and pipelined, so this is
     * a byte pump rather than a message loop - the two legs have to be allowed
     * to move independently or a pipelined pair of queries stalls.
     */
    private fun forwardTcp(client: Socket) {
        client.use { near ->
            near.soTimeout = TCP_IDLE_MS
            for (upstream in upstreams) {
                val far = runCatching {
                    Socket().apply {
                        connect(InetSocketAddress(upstream, upstreamPort), TCP_CONNECT_MS)
                        soTimeout = TCP_IDLE_MS
                    }
                }.getOrNull() ?: continue
                far.use { remote ->
                    val back = Thread({
                        runCatching { remote.getInputStream().copyTo(near.getOutputStream()) }
                    }, "alrinor-dns-tcp-back").apply {
                        isDaemon = true
                        start()
                    }
                    runCatching { near.getInputStream().copyTo(remote.getOutputStream()) }
                    // Half-closing tells the upstream no more queries are coming. It can then
                    // finish its answers and close, which ends the back copy.
                    runCatching { remote.shutdownOutput() }
                    // The wait is bounded so a stuck upstream cannot hold this worker past the
                    // idle limit.
                    back.join(TCP_IDLE_MS.toLong())
                }
                return
            }
        }
    }

    companion object {
        const val TAG = "MacOsDns"
        const val DNS_PORT = 53

        const val MAX_MESSAGE = 4096
        const val UDP_TIMEOUT_MS = 1_500
        const val UDP_ATTEMPTS = 3

        const val TCP_CONNECT_MS = 5_000
        const val TCP_IDLE_MS = 15_000
        const val TCP_BACKLOG = 64
        const val STOP_JOIN_MS = 2_000L
    }
}
