/*
 * Runs a loopback TCP control channel where each connection carries one JSON request line and gets
 * back one JSON response line. start() binds an OS-chosen port, creates a random token, writes
 * both to the control file, and then serves connections one after another in an endless loop.
 * handle() parses and checks the token, and dispatch() maps the request type to engine,
 * kill-switch or update actions. The shared state is activeProtocol: connect sets it, disconnect
 * and a failed connect clear it, and status, endpoint, handshake, kill-switch and liveTunnel calls
 * read it.
 */
package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.tunnel.KillSwitch
import app.alrinor.vpn.desktop.tunnel.NodeEndpointAware
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.system.exitProcess
import kotlin.text.Charsets
import kotlinx.serialization.json.Json

/**
 * Loopback control channel for a running tunnel service.
 *
 * The listening port and a random token are written to the control file. The
 * caller must read the token from that file and include it in every request.
 */
class TunnelControlServer(
    private val engines: Map<String, TunnelController>,
    private val killSwitch: KillSwitch,
    private val onShutdown: () -> Unit = {
        // Exit from a non-daemon thread after a short delay so the reply can still be written.
        Thread {
            Thread.sleep(200)
            exitProcess(0)
        }.apply {
            // A non-daemon thread keeps the JVM alive until exitProcess runs, even if every other
            // thread has finished.
            isDaemon = false
            start()
        }
    },
    private val updates: UpdateControl? = null,
) {

    // ignoreUnknownKeys lets clients send fields this class does not read, and encodeDefaults
    // writes every response field even when it holds its default.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Marked volatile so that a thread calling liveTunnel sees the value last written by the
    // accept loop.
    @Volatile
    private var activeProtocol: String? = null

    // Assigned in start before the first accept, so handle never reads it uninitialised.
    private lateinit var token: String

    fun start() {
        // Port 0 lets the OS pick a free port. Binding to the loopback address means only local
        // processes can connect, and 50 is the accept backlog.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The token is created before publish so that the file and the check in handle always hold
        // the same value.
        token = UUID.randomUUID().toString()
        publish(server.localPort, token)
        AppLog.i(TAG, "control server listening on 127.0.0.1:${server.localPort}")

        while (true) {
            // A failed accept is discarded and the loop tries again.
            val conn = runCatching { server.accept() }.getOrNull() ?: continue
            // Each connection is handled to completion on this thread before the next accept. An
            // exception is logged, and the server keeps running.
            runCatching { handle(conn) }
                .onFailure { AppLog.w(TAG, "control connection error", it) }
        }
    }

    private fun handle(conn: Socket) {
        // use closes the socket after the single reply, so a client must reconnect for every
        // request.
        conn.use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))

            // A client that closes without sending a line gets no reply.
            val line = reader.readLine() ?: return
            // Malformed JSON becomes null and is answered as unauthorized, the same way as a wrong
            // token.
            val req = runCatching { json.decodeFromString(ControlRequest.serializer(), line) }.getOrNull()

            val response = if (req == null || req.token != token) {
                ControlResponse(ok = false, error = "unauthorized")
            } else {
                dispatch(req)
            }
            writer.write(json.encodeToString(ControlResponse.serializer(), response))
            writer.newLine()
            writer.flush()
        }
    }

    private fun dispatch(req: ControlRequest): ControlResponse = when (req.type) {
        "status" -> {
            val proto = activeProtocol
            // If the stats call throws or the engine is missing, stats is null and the status is
            // reported as inactive.
            val stats = proto?.let { runCatching { engines[it]?.stats() }.getOrNull() }
            if (proto != null && stats != null) {
                ControlResponse(
                    ok = true,
                    active = true,
                    protocol = proto,
                    rxBytes = stats.rxBytes,
                    txBytes = stats.txBytes,
                    lastHandshakeMs = stats.lastHandshakeEpochMillis,
                )
            } else {
                ControlResponse(ok = true, active = false)
            }
        }
        "update_status" -> {
            val u = updates
            if (u == null) ControlResponse(ok = false, error = "updates_unavailable")
            else updateResponse(u)
        }
        "update_check", "update_install" -> {
            val u = updates
            if (u == null) ControlResponse(ok = false, error = "updates_unavailable")
            else {
                // The flag is true only for update_install, so update_check only checks.
                u.requestCheck(req.type == "update_install")
                updateResponse(u)
            }
        }
        "update_settings" -> {
            val u = updates
            // A null value means the request left out autoUpdate, which is reported as
            // missing_auto_update.
            val requested = req.autoUpdate
            if (u == null) ControlResponse(ok = false, error = "updates_unavailable")
            else if (requested == null) ControlResponse(ok = false, error = "missing_auto_update")
            else {
                u.setAutoUpdate(requested)
                updateResponse(u)
            }
        }
        "connect" -> {
            // Everything that can fail here still has to produce a response,
            // so the whole command runs inside one `runCatching` block.
            runCatching {
                val protocol = req.protocol
                    ?: return@runCatching ControlResponse(ok = false, error = "missing_protocol")
                val engine = engines[protocol]
                    ?: return@runCatching ControlResponse(ok = false, error = "unknown_protocol")
                val configText = req.configText
                    ?: return@runCatching ControlResponse(ok = false, error = "missing_config")

                // Only one tunnel at a time — connecting a second protocol
                // tears down the first.
                engines.values.forEach { runCatching { it.stop() } }

                // The options are set on the engine before start is called with the config text.
                engine.setLocalNetworkAccess(req.localNetworkAccess)
                engine.setRoutingMode(RoutingMode.fromTag(req.routingMode))
                // Entries that LocalNetworkRoutes.parse turns into null are dropped without an
                // error.
                engine.setDomainBypassRoutes(req.domainBypassRoutes.mapNotNull(LocalNetworkRoutes::parse))
                engine.start(configText)
                // Reached only if start returned without throwing, so a failed start never leaves
                // activeProtocol set.
                activeProtocol = protocol
                AppLog.i(TAG, "connected via $protocol")
                ControlResponse(ok = true, active = true, protocol = protocol)
            }.getOrElse { e ->
                AppLog.w(TAG, "connect failed", e)
                // Leave no half-started engine behind.
                engines.values.forEach { runCatching { it.stop() } }
                activeProtocol = null
                // The exception's message is sent to the client, and connect_failed is used when
                // the message is null.
                ControlResponse(ok = false, error = e.message ?: "connect_failed")
            }
        }
        "disconnect" -> {
            // Stops the engines only; the kill-switch is left as it is.
            val started = System.currentTimeMillis()
            engines.values.forEach { runCatching { it.stop() } }
            // activeProtocol is logged before it is cleared, so the log line names the protocol
            // that was just stopped.
            AppLog.i(TAG, "disconnect took ${System.currentTimeMillis() - started}ms (was ${activeProtocol ?: "idle"})")
            activeProtocol = null
            ControlResponse(ok = true, active = false)
        }
        "switch_endpoint" -> {
            val proto = activeProtocol
            val engine = proto?.let { engines[it] }
            val endpoint = req.endpoint
            when {
                engine == null -> ControlResponse(ok = false, active = false, error = "no_tunnel")
                // isNullOrBlank rejects null, "" and whitespace such as "  " alike.
                endpoint.isNullOrBlank() -> ControlResponse(ok = false, active = true, protocol = proto, error = "missing_endpoint")
                else -> {
                    // An exception from switchEndpoint counts as false and becomes
                    // switch_endpoint_failed.
                    val ok = runCatching { engine.switchEndpoint(endpoint) }.getOrDefault(false)
                    if (ok) {
                        ControlResponse(ok = true, active = true, protocol = proto)
                    } else {
                        ControlResponse(ok = false, active = true, protocol = proto, error = "switch_endpoint_failed")
                    }
                }
            }
        }
        "request_handshake" -> {
            val proto = activeProtocol
            val engine = proto?.let { engines[it] }
            if (engine == null) {
                ControlResponse(ok = false, active = false, error = "no_tunnel")
            } else {
                // As with switchEndpoint, a throw is treated as a refused request.
                val ok = runCatching { engine.requestHandshake() }.getOrDefault(false)
                if (ok) {
                    ControlResponse(ok = true, active = true, protocol = proto)
                } else {
                    ControlResponse(ok = false, active = true, protocol = proto, error = "handshake_not_requested")
                }
            }
        }
        "killswitch_arm" -> {
            // Needs a running tunnel. When the engine knows its node's endpoint
            // address, it is handed to the kill-switch along with the arm request.
            val proto = activeProtocol
            val engine = proto?.let { engines[it] }
            if (engine == null) {
                // Without a tunnel there is nothing for the trap to protect.
                AppLog.w(TAG, "killswitch_arm: no tunnel is up — refusing to trap a machine that has no way out")
                ControlResponse(ok = false, active = false, error = "no_tunnel")
            } else {
                // Engines that do not implement NodeEndpointAware pass a null address to arm.
                val nodeAddr = (engine as? NodeEndpointAware)?.nodeEndpointAddress()
                if (killSwitch.arm(nodeAddr)) {
                    ControlResponse(ok = true, active = true, protocol = proto)
                } else {
                    AppLog.w(TAG, "killswitch_arm: the trap did not go into the table — this session is unprotected")
                    ControlResponse(ok = false, active = true, protocol = proto, error = "killswitch_arm_failed")
                }
            }
        }
        "killswitch_clear" -> {
            // Disarms the kill-switch; a failure is reported when trap routes
            // are still left in the table.
            val outcome = killSwitch.disarm()
            if (outcome.ok) {
                // active and protocol describe the tunnel, not the kill-switch, so they stay as
                // they were after disarming.
                ControlResponse(ok = true, active = activeProtocol != null, protocol = activeProtocol)
            } else {
                AppLog.w(
                    TAG,
                    "killswitch_clear: ${outcome.leftInPlace} trap route(s) are still in the table",
                )
                ControlResponse(
                    ok = false,
                    active = activeProtocol != null,
                    protocol = activeProtocol,
                    error = "killswitch_clear_failed",
                )
            }
        }
        "shutdown" -> {
            AppLog.i(TAG, "shutdown requested — leaving through the shutdown hook")
            // The hook is called before the response is built. The default hook waits 200 ms
            // before exiting, which gives handle time to write this reply.
            onShutdown()
            ControlResponse(ok = true, active = activeProtocol != null, protocol = activeProtocol)
        }
        else -> ControlResponse(ok = false, error = "unknown_type")
    }

    // status() is read once, and every update field in the reply comes from that one snapshot.
    private fun updateResponse(updates: UpdateControl): ControlResponse {
        val status = updates.status()
        return ControlResponse(
            ok = true,
            active = activeProtocol != null,
            protocol = activeProtocol,
            updateState = status.state,
            updateVersionName = status.versionName,
            autoUpdate = status.autoUpdate,
            updateProgress = status.progress,
        )
    }

    /** Snapshot of the currently connected tunnel, or null when no tunnel is active. */
    fun liveTunnel(): LiveTunnel? {
        // No active protocol means no snapshot. A missing engine or a failing stats call still
        // gives a LiveTunnel, only with null traffic.
        val proto = activeProtocol ?: return null
        val stats = runCatching { engines[proto]?.stats() }.getOrNull()
        // `trafficBytes` is rx plus tx, for example 1000 + 500 = 1500. It is null when stats
        // are unavailable.
        return LiveTunnel(
            protocol = proto,
            trafficBytes = stats?.let { it.rxBytes + it.txBytes },
        )
    }

    // mkdirs creates any missing parent directories, and writeText replaces any earlier control
    // file with the new port and token.
    private fun publish(port: Int, token: String) {
        ControlPaths.controlFile.parentFile?.mkdirs()
        ControlPaths.controlFile.writeText(
            json.encodeToString(ControlInfo.serializer(), ControlInfo(port = port, token = token)),
        )
    }

    companion object {
        /**
         * Used as the tag for every log line written by this server.
         */
        const val TAG = "TunnelControlServer"
    }
}
