/*
 * Sends commands to a locally running tunnel service over a loopback TCP socket and returns its
 * decoded reply. Each public command builds a ControlRequest through send. send reads the port and
 * token from the control file, connects, writes one JSON line and reads one JSON line back. Only
 * connect uses the longer connect timeout; every other command uses the request timeout.
 */
package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.tunnel.RoutingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client side of the daemon protocol, used to operate a tunnel that is already running.
 * Every failure is reported as an unsuccessful [ControlResponse] rather than thrown.
 */
class TunnelControlClient(
    private val requestTimeoutMillis: Int = REQUEST_TIMEOUT_MS,
    private val connectTimeoutMillis: Int = CONNECT_TIMEOUT_MS,
) {
    /**
     * ignoreUnknownKeys lets replies and the control file carry fields this client does not
     * declare, and encodeDefaults writes default-valued request fields.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Returns null when the control file is missing, unreadable or not valid ControlInfo, which
     * send reports as service_unavailable.
     */
    private fun info(): ControlInfo? =
        runCatching { json.decodeFromString<ControlInfo>(ControlPaths.controlFile.readText()) }.getOrNull()

    private fun send(
        timeoutMillis: Int = requestTimeoutMillis,
        request: (token: String) -> ControlRequest,
    ): ControlResponse {
        val info = info() ?: return ControlResponse(ok = false, error = "service_unavailable")
        // Refused connections, timeouts and bad JSON are caught here and become a response whose
        // error is the exception message.
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), info.port), timeoutMillis)
                // The same timeout bounds the read: a wedged service must not hang the caller.
                socket.soTimeout = timeoutMillis
                val writer = socket.getOutputStream().bufferedWriter()
                val reader = socket.getInputStream().bufferedReader()
                // The request lambda receives the token read from the control file on this call,
                // so each request carries the current token.
                writer.write(json.encodeToString(request(info.token)))
                writer.newLine()
                writer.flush()
                // A stream that ends before any line arrives means the service closed without
                // replying; returning inside use still closes the socket.
                val line = reader.readLine() ?: return ControlResponse(ok = false, error = "no_response")
                json.decodeFromString<ControlResponse>(line)
            }
        }.getOrElse { ControlResponse(ok = false, error = it.message ?: "control_io_error") }
    }

    fun connect(
        protocol: String,
        configText: String,
        localNetworkAccess: Boolean,
        routingMode: RoutingMode,
        domainBypassRoutes: List<String> = emptyList(),
    ) = send(timeoutMillis = connectTimeoutMillis) {
        // The routing mode is sent as its tag string.
        ControlRequest(
            it, type = "connect", protocol = protocol, configText = configText,
            localNetworkAccess = localNetworkAccess, routingMode = routingMode.tag,
            domainBypassRoutes = domainBypassRoutes,
        )
    }

    fun disconnect() = send { ControlRequest(it, type = "disconnect") }

    fun armKillSwitch() = send { ControlRequest(it, type = "killswitch_arm") }

    fun clearKillSwitch() = send { ControlRequest(it, type = "killswitch_clear") }

    fun status() = send { ControlRequest(it, type = "status") }

    fun shutdown() = send { ControlRequest(it, type = "shutdown") }

    /** Asks the service to switch to [endpoint]. */
    fun switchEndpoint(endpoint: String) = send {
        ControlRequest(it, type = "switch_endpoint", endpoint = endpoint)
    }

    /** Asks the service to start a new handshake. */
    fun requestHandshake() = send { ControlRequest(it, type = "request_handshake") }

    /** With `installNow` the request is `update_install` instead of `update_check`. */
    fun updateCheck(installNow: Boolean) = send {
        ControlRequest(it, type = if (installNow) "update_install" else "update_check")
    }

    fun updateStatus() = send { ControlRequest(it, type = "update_status") }

    fun updateSettings(autoUpdate: Boolean) =
        send { ControlRequest(it, type = "update_settings", autoUpdate = autoUpdate) }

    /**
     * Both timeouts are in milliseconds.
     */
    companion object {
        const val REQUEST_TIMEOUT_MS = 15_000
        const val CONNECT_TIMEOUT_MS = 60_000
    }
}
