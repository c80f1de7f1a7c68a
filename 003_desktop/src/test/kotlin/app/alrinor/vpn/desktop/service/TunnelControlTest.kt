package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.tunnel.ClientTunnelController
import app.alrinor.vpn.desktop.tunnel.DisarmResult
import app.alrinor.vpn.desktop.tunnel.KillSwitch
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats
import java.io.File
import java.net.InetAddress
import java.net.Socket
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The loopback control protocol between the app (client) and the tunnel service (server). */
class TunnelControlTest {
    @TempDir
    lateinit var dir: File

    /** An engine that only records what the service hands it. */
    private class Engine : TunnelController {
        var config: String? = null
        var mode: RoutingMode? = null
        var bypass: List<LocalNetworkRoutes.Cidr> = emptyList()
        override fun setRoutingMode(mode: RoutingMode) { this.mode = mode }
        override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) { bypass = routes }
        override fun generateKeyPair() = TunnelKeyPair("", "")
        override fun start(configText: String, split: SplitTunnelConfig) { config = configText }
        override fun stop() { config = null }
        override fun isActive() = config != null
        override fun stats() = if (config != null) TunnelStats(10, 20, 1_700_000_000_000, true) else null
    }

    private val awg = Engine()
    private val killSwitch = object : KillSwitch {
        override fun arm(nodeAddress: String?) = true
        override fun disarm() = DisarmResult.NOTHING_TO_DO
        override fun isArmed() = false
    }

    @BeforeEach
    fun startServer() {
        System.setProperty("alrinor.control.file", File(dir, "control.json").path)
        val server = TunnelControlServer(mapOf("awg" to awg, "xray" to Engine()), killSwitch)
        Thread { server.start() }.apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!File(dir, "control.json").isFile && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** Sends one raw request line and returns the raw reply line. */
    private fun raw(line: String): String {
        val info = Json.decodeFromString(ControlInfo.serializer(), File(dir, "control.json").readText())
        Socket(InetAddress.getLoopbackAddress(), info.port).use { socket ->
            socket.getOutputStream().write((line.replace("TOKEN", info.token) + "\n").toByteArray())
            return socket.getInputStream().bufferedReader().readLine()
        }
    }

    @Test
    fun `connect and status travel through client and server with the same field names`() {
        val controller = ClientTunnelController("awg", TunnelControlClient())
        controller.setRoutingMode(RoutingMode.SMART)
        controller.setDomainBypassRoutes(listOfNotNull(LocalNetworkRoutes.parse("203.0.113.0/24")))
        controller.start("[Interface]\n", SplitTunnelConfig.OFF)

        assertEquals("[Interface]\n", awg.config)
        assertEquals(RoutingMode.SMART, awg.mode)
        assertEquals(listOf("203.0.113.0/24"), awg.bypass.map { it.toString() })
        assertTrue(controller.isActive())
        assertEquals(TunnelStats(10, 20, 1_700_000_000_000, true), controller.stats())

        controller.stop()
        assertFalse(controller.isActive())
        assertEquals(null, awg.config)
    }

    @Test
    fun `a wrong token or broken json is refused`() {
        assertTrue("\"unauthorized\"" in raw("""{"token":"wrong","type":"status"}"""))
        assertTrue("\"unauthorized\"" in raw("""{"token":"TOKEN","""))
        assertEquals(null, awg.config)
    }

    @Test
    fun `an unknown type and a connect without config are answered with errors`() {
        assertTrue("\"unknown_type\"" in raw("""{"token":"TOKEN","type":"reboot"}"""))
        assertTrue("\"unknown_protocol\"" in raw("""{"token":"TOKEN","type":"connect","protocol":"ipsec","configText":"x"}"""))
        assertTrue("\"missing_config\"" in raw("""{"token":"TOKEN","type":"connect","protocol":"awg"}"""))
        assertTrue(TunnelControlClient().status().let { it.ok && !it.active })
    }
}
