/*
 * Checks the loopback control protocol between client and tunnel service. Before each test a
 * TunnelControlServer starts on a daemon thread with two recording engines under the keys awg and
 * xray, and the test waits for it to write control.json. Requests reach the server in two ways:
 * through ClientTunnelController and TunnelControlClient, or as raw JSON lines in which a TOKEN
 * placeholder is replaced by the token from that file. One test runs RealEngines in a child JVM
 * inside a network namespace built by stubs/netns.sh. Another drives OwnedKillSwitch directly
 * against a stub trap and a marker file.
 */
package app.alrinor.vpn.desktop.service

import app.alrinor.vpn.desktop.E2eFetch
import app.alrinor.vpn.desktop.tunnel.ClientTunnelController
import app.alrinor.vpn.desktop.tunnel.DesktopSingBoxTunnelController
import app.alrinor.vpn.desktop.tunnel.DisarmResult
import app.alrinor.vpn.desktop.tunnel.KillSwitch
import app.alrinor.vpn.desktop.tunnel.KillSwitchRoutes
import app.alrinor.vpn.desktop.tunnel.LinuxAwgTunnelController
import app.alrinor.vpn.desktop.tunnel.OwnedKillSwitch
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.stubs.start
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.system.exitProcess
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
        /**
         * Holds the last config passed to start, and stop clears it. isActive and stats both
         * follow it, so a stopped engine reports itself inactive with null stats.
         */
        var config: String? = null
        var mode: RoutingMode? = null
        var bypass: List<LocalNetworkRoutes.Cidr> = emptyList()
        override fun setRoutingMode(mode: RoutingMode) { this.mode = mode }
        override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) { bypass = routes }
        override fun generateKeyPair() = TunnelKeyPair("", "")
        override fun start(configText: String, split: SplitTunnelConfig) { config = configText }
        override fun stop() { config = null }
        override fun isActive() = config != null
        /**
         * The numbers are fixed while running, so the client side can compare its stats field by
         * field with this exact value after the JSON round trip.
         */
        override fun stats() = if (config != null) TunnelStats(10, 20, 1_700_000_000_000, true) else null
    }

    private val awg = Engine()
    /**
     * A kill switch that always arms and never has anything to disarm. The namespace test uses the
     * real one.
     */
    private val killSwitch = object : KillSwitch {
        override fun arm(nodeAddress: String?) = true
        override fun disarm() = DisarmResult.NOTHING_TO_DO
        override fun isArmed() = false
    }

    @BeforeEach
    fun startServer() {
        // Gives each test its own control file inside the temp dir. The server writes its port and
        // token there, and raw reads them back.
        System.setProperty("alrinor.control.file", File(dir, "control.json").path)
        // Requests pick an engine by these keys. Only awg is inspected, and a protocol outside the
        // map, such as ipsec, is answered with unknown_protocol.
        val server = TunnelControlServer(mapOf("awg" to awg, "xray" to Engine()), killSwitch)
        // start runs on a daemon thread of its own, so a server still running after the test does
        // not keep the JVM alive.
        Thread { server.start() }.apply { isDaemon = true }.start()
        // Polls every 20 ms for at most 10 s. If the file never appears the loop simply ends, and
        // the test then fails when it tries to read the file.
        val deadline = System.currentTimeMillis() + 10_000
        while (!File(dir, "control.json").isFile && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** Sends one raw request line and returns the raw reply line. */
    private fun raw(line: String): String {
        // The file is read anew on every call, so the port and token belong to the server started
        // for this test.
        val info = Json.decodeFromString(ControlInfo.serializer(), File(dir, "control.json").readText())
        Socket(InetAddress.getLoopbackAddress(), info.port).use { socket ->
            socket.getOutputStream().write((line.replace("TOKEN", info.token) + "\n").toByteArray())
            return socket.getInputStream().bufferedReader().readLine()
        }
    }

    @Test
    fun `connect and status travel through client and server with the same field names`() {
        // Calls pass through the real client classes to the server, which drives the awg recorder.
        // Equal values at both ends show that both sides use the same field names.
        val controller = ClientTunnelController("awg", TunnelControlClient())
        // Routing mode and bypass routes are set before start, and the assertions below show they
        // also reach the engine.
        controller.setRoutingMode(RoutingMode.SMART)
        controller.setDomainBypassRoutes(listOfNotNull(LocalNetworkRoutes.parse("203.0.113.0/24")))
        controller.start("[Interface]\n", SplitTunnelConfig.OFF)

        assertEquals("[Interface]\n", awg.config)
        assertEquals(RoutingMode.SMART, awg.mode)
        assertEquals(listOf("203.0.113.0/24"), awg.bypass.map { it.toString() })
        assertTrue(controller.isActive())
        assertEquals(TunnelStats(10, 20, 1_700_000_000_000, true), controller.stats())

        controller.stop()
        // After stop the recorder's config is null, so the service reports the tunnel as inactive.
        assertFalse(controller.isActive())
        assertEquals(null, awg.config)
    }

    @Test
    fun `a wrong token or broken json is refused`() {
        assertTrue("\"unauthorized\"" in raw("""{"token":"wrong","type":"status"}"""))
        // Truncated JSON gets the same unauthorized reply as a wrong token, not a separate parse
        // error.
        assertTrue("\"unauthorized\"" in raw("""{"token":"TOKEN","""))
        // Neither refused request started the engine.
        assertEquals(null, awg.config)
    }

    /**
     * Connect, switch and disconnect with the real engine controllers and the engine stand-ins, as root in a
     * namespace of its own (stubs/netns.sh): [RealEngines] runs service and client in a child JVM there.
     */
    @Test
    fun `the real engines connect, switch, arm the kill switch and disconnect in a namespace`() {
        // Walks up from the working directory to the first folder that holds stubs/netns.sh. first
        // throws if no such folder exists.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/netns.sh").isFile }
        // The namespace name includes this JVM's pid, so runs in parallel do not share a
        // namespace.
        val ns = "alrinor-t${ProcessHandle.current().pid()}"
        // Runs netns.sh with the given op for this namespace, discards its stdout and returns its
        // exit code.
        fun netns(op: String) = ProcessBuilder("sh", File(root, "stubs/netns.sh").path, op)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment()["ALRINOR_NETNS"] = ns }.start().waitFor()
        // The child's working dir, temp dir and control file all live here, so RealEngines keeps
        // its backend data, marker and engine files inside this test's temp dir.
        val childDir = File(dir, "ns").apply { mkdirs() }
        try {
            // Namespace setup must exit with 0. The down call in finally runs even when up or the
            // child fails.
            assertEquals(0, netns("up"))
            // Starts the same JVM with the same classpath inside the namespace, with RealEngines
            // as the main class.
            val child = ProcessBuilder(
                "ip", "netns", "exec", ns, File(System.getProperty("java.home"), "bin/java").path,
                "-Dalrinor.control.file=${File(childDir, "control.json")}", "-Djava.io.tmpdir=$childDir",
                "-cp", System.getProperty("java.class.path"), RealEngines::class.java.name,
            ).directory(childDir).redirectErrorStream(true)
            // Engines are loaded from stubs/engines. The API base URL uses port 8787, the port
            // RealEngines starts its backend on, and E2E_OUT is the file from which each fetched
            // config is read back.
            child.environment() += mapOf(
                "ALRINOR_NATIVE_DIR" to File(root, "stubs/engines").path,
                "STUB_NODE_NETNS" to "$ns-node",
                "ALRINOR_API_BASE_URL" to "http://127.0.0.1:8787/",
                "XDG_DATA_HOME" to File(dir, "data").path,
                "E2E_OUT" to File(dir, "config.txt").path,
                "E2E_RESULT" to File(dir, "result.txt").path,
            )
            val process = child.start()
            // Reads the merged output to its end before waitFor, so the child cannot block on a
            // full pipe. The output also serves as the assertion message.
            val output = process.inputStream.bufferedReader().readText()
            assertEquals(0, process.waitFor(), output)
            // Exit code 0 alone is not enough, because the child prints REAL_ENGINES_OK only after
            // its last check passes.
            assertTrue("REAL_ENGINES_OK" in output, output)
        } finally {
            netns("down")
        }
    }

    @Test
    fun `an unknown type and a connect without config are answered with errors`() {
        // With a valid token, each malformed request gets its own error code in the reply.
        assertTrue("\"unknown_type\"" in raw("""{"token":"TOKEN","type":"reboot"}"""))
        assertTrue("\"unknown_protocol\"" in raw("""{"token":"TOKEN","type":"connect","protocol":"ipsec","configText":"x"}"""))
        assertTrue("\"missing_config\"" in raw("""{"token":"TOKEN","type":"connect","protocol":"awg"}"""))
        // No connect has been made, so status succeeds and reports inactive, and arming the kill
        // switch is refused with no_tunnel.
        assertTrue(TunnelControlClient().status().let { it.ok && !it.active })
        assertEquals("no_tunnel", TunnelControlClient().armKillSwitch().error)
    }

    @Test
    fun `a marked trap outlives a service restart and an unmarked one is swept`() {
        // Nullable because isArmed returns a Boolean?. The stub reports whatever the test last
        // set, and its disarm returns 2 only while armed.
        var armed: Boolean? = true
        val routes = object : KillSwitch {
            override fun arm(nodeAddress: String?) = true.also { armed = true }
            override fun disarm() = DisarmResult(if (armed == true) 2 else 0, 0).also { armed = false }
            override fun isArmed() = armed
        }
        val marker = File(dir, "killswitch.armed")
        val owned = OwnedKillSwitch(routes, marker)
        // arm sets the stub to armed and writes the marker file.
        assertTrue(owned.arm(null) && marker.isFile)
        // With both the marker and the trap present, the sweep keeps the trap as it would after a
        // service restart: it disarms nothing and returns 0.
        assertEquals(0, owned.sweepLeftover())
        assertTrue(armed == true && marker.isFile)
        // A marker with no trap behind it: the sweep deletes the marker.
        armed = false
        owned.sweepLeftover()
        assertFalse(marker.exists())
        // A trap with no marker is swept: disarm runs, and its count of 2 is what sweepLeftover
        // returns.
        armed = true
        assertEquals(2, owned.sweepLeftover())
        assertEquals(false, armed)
    }
}

/**
 * The child JVM of the namespace test: the backend stand-in, the service's control server with the real
 * Linux engines and kill switch, and the client, all on this namespace's loopback. Exits 0 when every check holds.
 */
object RealEngines {
    /**
     * Runs ip with the given arguments and returns stdout and stderr together. The exit code is
     * not checked, so callers look for text in the output instead.
     */
    private fun ip(vararg args: String) =
        ProcessBuilder(listOf("ip") + args).redirectErrorStream(true).start().inputStream.bufferedReader().readText()

    /**
     * The config is read from the E2E_OUT file after E2eFetch.run for this protocol, so the fetch
     * must leave it there.
     */
    private fun config(protocol: String): String {
        E2eFetch.run(protocol)
        return File(System.getenv("E2E_OUT")).readText()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // The temp dir set by the parent JVM. The backend data, the marker and the sing-box
        // controller all share it.
        val dir = File(System.getProperty("java.io.tmpdir"))
        // Port 8787 matches the ALRINOR_API_BASE_URL that the parent sets.
        val backend = start(port = 8787, dataDir = File(dir, "backend"))
        val marker = File(dir, "killswitch.armed")
        val engines = mapOf("awg" to LinuxAwgTunnelController(), "xray" to DesktopSingBoxTunnelController(dir))
        // Real routes plus a marker file, the same pair that the kill switch checks below inspect.
        val server = TunnelControlServer(engines, OwnedKillSwitch(marker = marker), onShutdown = {})
        Thread { server.start() }.apply { isDaemon = true }.start()
        // Waits, with no time limit, for the server's control file before the client is created.
        while (!ControlPaths.controlFile.isFile) Thread.sleep(20)
        val client = TunnelControlClient()
        // A stand-in uplink with a gateway, for the routes that SMART mode and the bypass domains keep outside the tunnel.
        ip("link", "add", "uplink0", "type", "veth", "peer", "name", "uplink1"); ip("link", "set", "uplink1", "up")
        ip("addr", "add", "192.0.2.2/24", "dev", "uplink0"); ip("link", "set", "uplink0", "up")
        ip("route", "add", "default", "via", "192.0.2.1", "dev", "uplink0")
        try {
            val awg = ClientTunnelController("awg", client)
            // SMART mode and one bypass host, both later checked as routes through the uplink
            // gateway.
            awg.setRoutingMode(RoutingMode.SMART)
            awg.setDomainBypassRoutes(listOfNotNull(LocalNetworkRoutes.parse("203.0.113.7/32")))
            awg.start(config("awg"), SplitTunnelConfig.OFF)
            // The tunnel interface must have an address starting with 10.66. If it does not, the
            // lazy message prints every address.
            check("10.66." in ip("-4", "addr", "show", "dev", "alrinor0")) { ip("addr") }
            check(ip("route").let { "0.0.0.0/2 dev alrinor0" in it && "77.88.0.0/18 via 192.0.2.1" in it && "203.0.113.7 via 192.0.2.1" in it }) { ip("route") }
            check(awg.stats()?.lastHandshakeEpochMillis != null) { "no handshake in ${awg.stats()}" }
            // Traffic through the tunnel: a connect to the far end, refused there, is counted both ways.
            runCatching { Socket().use { it.connect(InetSocketAddress("198.18.0.1", 443), 2000) } }
            // stats must be non-null here, and both byte counters must have moved.
            check(awg.stats()!!.let { it.txBytes > 0 && it.rxBytes > 0 }) { "no traffic in ${awg.stats()}" }

            // Arming and clearing are checked against the route state and the marker file, not
            // only against the reply.
            check(client.armKillSwitch().ok && KillSwitchRoutes.isArmed() == true && marker.isFile)
            check(client.clearKillSwitch().ok && KillSwitchRoutes.isArmed() == false && !marker.exists())

            // A broken engine config is refused and leaves nothing running.
            check(client.connect("xray", "{", false, RoutingMode.FULL).error?.startsWith("singbox_exited") == true)
            // The awg tunnel started above is gone as well, because the failed xray connect
            // stopped the running engine first.
            check(!awg.isActive() && "alrinor0" !in ip("link"))

            // Switching location or protocol while connected: the service stops the running engine first.
            awg.start(config("awg"), SplitTunnelConfig.OFF)
            val xray = ClientTunnelController("xray", client)
            xray.start(config("xray"), SplitTunnelConfig.OFF)
            // Once xray has replaced awg, only the sing-box interface alrinor-tun is left.
            check(xray.isActive() && !awg.isActive() && "alrinor0" !in ip("link") && "alrinor-tun" in ip("link"))
            // The SMART route from the awg session is not left behind.
            check("77.88.0.0/18" !in ip("route")) { ip("route") }

            xray.stop()
            check(!xray.isActive() && client.status().let { it.ok && !it.active })
            // After stop, no alrinor interface and no rule looking up table 2022 remain.
            check("alrinor" !in ip("link") && "lookup 2022" !in ip("rule")) { ip("link") + ip("rule") }
            println("REAL_ENGINES_OK")
        } finally {
            // Cleanup runs even after a failed check. Its own failures are swallowed, so the
            // original exception is what ends main.
            runCatching { client.disconnect(); client.clearKillSwitch() }
            backend.stop()
        }
        // Reached only when every check has passed. It ends the JVM even if other non-daemon
        // threads are still running.
        exitProcess(0)
    }
}
