package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.tunnel.X25519KeyPair
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.SingBoxConfigBuilder
import app.alrinor.vpn.tunnel.TunnelConfigBuilder
import app.alrinor.vpn.vpn.ConnectResult
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * End-to-end probe: authenticates against the API, lists servers and connects to the server given by
 * E2E_SERVER (default "fi-1") with the given protocol. On success the tunnel config (awg or sing-box)
 * is written to E2E_OUT (default "e2e-config.txt"); if the server is missing, E2E_ERR=no_<id> is logged.
 * Every log line is also written to E2E_RESULT (default: a file in the temp directory).
 */
internal object E2eFetch {
    fun run(protocol: String) {
        runBlocking {
            val log = StringBuilder()
            fun logLine(line: String) { log.appendLine(line); println(line) }
            val resultPath =
                System.getenv("E2E_RESULT") ?: (System.getProperty("java.io.tmpdir") + File.separator + "alrinor-e2e-result.txt")
            // Runs from the finally block, so the log is saved on success, early return and
            // exception alike; a failed write is swallowed so it cannot replace the real outcome.
            val finishResult = {
                runCatching { File(resultPath).writeText(log.toString()) }
                Unit
            }
            try {
                val c = DesktopAppContainer()
                val user = c.authRepository.ensureAuthenticated()
                logLine("E2E_USER=$user")
                val servers = c.vpnRepository.servers()
                logLine("E2E_SERVERS=" + servers.joinToString { "${it.id}(free=${it.availableOnFree},proto=${it.supportedProtocols})" })
                val serverId = System.getenv("E2E_SERVER") ?: "fi-1"
                if (servers.none { it.id == serverId }) { logLine("E2E_ERR=no_$serverId"); return@runBlocking }
                // Only awg needs a client key pair; only the public half is sent, and the private
                // half stays here to build the local config.
                val keys = if (protocol == "awg") X25519KeyPair.generate() else null
                when (val r = c.vpnRepository.connect(serverId, protocol, keys?.publicKey, UUID.randomUUID().toString(), null)) {
                    is ConnectResult.Success -> {
                        val resp = r.response
                        // keys is non-null here because it was created under the same protocol
                        // check.
                        val cfg = if (protocol == "awg") TunnelConfigBuilder.build(resp, keys!!.privateKey)
                                  else SingBoxConfigBuilder.build(resp, RoutingMode.FULL, emptyList())
                        val out = System.getenv("E2E_OUT") ?: "e2e-config.txt"
                        File(out).writeText(cfg)
                        logLine("E2E_OK protocol=${resp.protocol} session=${resp.sessionId} dns=${resp.dns} wrote=$out")
                    }
                    else -> logLine("E2E_CONNECT_RESULT=$r")
                }
            } catch (t: Throwable) {
                // Catching Throwable means any failure, errors included, ends as one log line
                // instead of escaping runBlocking.
                logLine("E2E_EXCEPTION=${t::class.simpleName}: ${t.message}")
            } finally { finishResult() }
        }
    }
}
