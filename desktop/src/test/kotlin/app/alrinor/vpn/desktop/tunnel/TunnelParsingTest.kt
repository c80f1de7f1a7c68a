/*
 * Checks the service's pure parsers against fixed text, with no device or process involved. A
 * wg-quick config becomes one UAPI set plus an AwgSetup, and UAPI replies yield stats and errno.
 * ip output yields default routes, addresses and IPv6 host routes. A pipe-separated default-route
 * table is parsed and used to decide whether a foreign VPN owns egress.
 */
package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.TunnelStats
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The service's parsers: wg-quick to UAPI, UAPI stats and errno, `ip` output, the default-route table. */
class TunnelParsingTest {
    /**
     * The same 32 bytes, 0 to 31, once as Base64 for the config and once as lowercase hex for
     * UAPI, so the key conversion can be checked exactly.
     */
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    private val keyHex = (0 until 32).joinToString("") { "%02x".format(it) }

    @Test
    fun `a wg-quick config becomes one UAPI set with the setup beside it`() {
        val setup = AwgUapi.fromWgQuick(
            """
            [Interface]
            PrivateKey = $key
            Address = 10.8.0.2/32
            DNS = 10.8.0.1, 10.8.0.53
            MTU = 9000
            Jc = 4
            [Peer]
            PublicKey = $key
            Endpoint = 127.0.0.1:51820
            AllowedIPs = 0.0.0.0/0, ::/0
            """.trimIndent(),
        )
        // The set holds only the keys, Jc, the endpoint and the allowed IPs, with a keepalive of
        // 25 added. Address, DNS and MTU stay out of it and go into the AwgSetup instead.
        assertEquals(
            "set=1\nprivate_key=$keyHex\njc=4\nreplace_peers=true\npublic_key=$keyHex\nendpoint=127.0.0.1:51820\n" +
                "persistent_keepalive_interval=25\nreplace_allowed_ips=true\nallowed_ip=0.0.0.0/0\nallowed_ip=::/0\n\n",
            setup.uapiSet,
        )
        // The DNS entries are split at the comma, and the configured MTU of 9000 comes out as
        // 1280.
        assertEquals(AwgSetup(setup.uapiSet, "10.8.0.2/32", listOf("10.8.0.1", "10.8.0.53"), "127.0.0.1:51820", 1280, keyHex), setup)
        // A config without a Peer section is refused.
        assertThrows(IllegalArgumentException::class.java) { AwgUapi.fromWgQuick("[Interface]\nPrivateKey = $key\n") }
    }

    @Test
    fun `UAPI replies give stats and the last errno`() {
        // When a key repeats, the later line wins, so rx_bytes is 300. The 1700000000 seconds
        // become 1_700_000_000_000 milliseconds.
        assertEquals(
            TunnelStats(rxBytes = 300, txBytes = 200, lastHandshakeEpochMillis = 1_700_000_000_000, isRunning = true),
            AwgStats.parse("public_key=$keyHex\nrx_bytes=100\nrx_bytes=300\ntx_bytes=200\nlast_handshake_time_sec=1700000000\nerrno=0\n"),
        )
        // A handshake time of 0 gives null.
        assertNull(AwgStats.parse("rx_bytes=1\nlast_handshake_time_sec=0\n").lastHandshakeEpochMillis)
        // errnoOf takes the last errno line, here 5, and returns null when the value is not a
        // number.
        assertEquals(5, AwgUapi.errnoOf("errno=0\nerrno=5\n"))
        assertNull(AwgUapi.errnoOf("errno=x\n"))
    }

    @Test
    fun `ip output gives default routes, addresses and IPv6 host routes`() {
        // Only lines starting with default count. A missing via gives a null gateway, and a
        // missing metric gives 0.
        assertEquals(
            listOf(IpOutput.DefaultRoute("192.168.1.1", "eth0", 100), IpOutput.DefaultRoute(null, "alrinor0", 0)),
            IpOutput.defaultRoutes("default via 192.168.1.1 dev eth0 proto dhcp metric 100\n10.0.0.0/8 dev eth1\ndefault dev alrinor0\n"),
        )
        // The @if4 suffix is cut from veth1, an address with no prefix counts as /32, and inet6
        // lines are left out.
        assertEquals(
            listOf(IpOutput.Address("eth0", "192.168.1.5", 24), IpOutput.Address("veth1", "10.0.0.2", 32)),
            IpOutput.addresses("2: eth0    inet 192.168.1.5/24 brd 192.168.1.255 scope global eth0\n3: veth1@if4    inet 10.0.0.2\n2: eth0    inet6 fe80::1/64\n"),
        )
        assertEquals(Ipv6HostRoute("2001:db8::1", "fe80::1", "eth0"), IpOutput.routeGet6("2001:db8::1", "2001:db8::1 from :: via fe80::1 dev eth0 metric 1024\n"))
        // A route with no via gateway, like this loopback one, gives null.
        assertNull(IpOutput.routeGet6("::1", "::1 dev lo metric 0\n"))
        // Counts the Command failed lines, here 2 of 3.
        assertEquals(2, IpOutput.failedCount("Command failed -:1\nok\nCommand failed -:3\n"))
    }

    @Test
    fun `a foreign VPN owns the default route only when it outranks the physical link and none of ours ties`() {
        // The fields are prefix, metric, alias, description and addresses. The malformed line and
        // the line with metric x are both dropped.
        val routes = DefaultRouteTable.parse(
            """
            0.0.0.0/1|5|OtherVpn|WireGuard Tunnel|10.66.0.2
            0.0.0.0/0|25|Ethernet|Intel(R) Ethernet|192.168.1.5
            bad line
            0.0.0.0/0|x|Wi-Fi|Wireless
            """.trimIndent(),
        )
        assertEquals(listOf("OtherVpn", "Ethernet"), routes.map { it.alias })
        // OtherVpn, at metric 5, outranks the Ethernet route at 25.
        assertEquals("OtherVpn", DefaultRouteTable.foreignVpn(routes)?.alias)
        // Our own adapter, known by its address in our TUN pool, tying with the foreign one.
        val ours = DefaultRouteOwner(1, 5, "Unnamed", "WireGuard Tunnel", listOf("172.19.0.1"))
        // Once our adapter is added alongside it, no foreign VPN is reported.
        assertNull(DefaultRouteTable.foreignVpn(routes + ours))
        // A VPN that does not outrank the physical route leaves egress physical.
        assertNull(DefaultRouteTable.foreignVpn(DefaultRouteTable.parse("0.0.0.0/0|25|Vpn|Some VPN\n0.0.0.0/0|25|Ethernet|Intel")))
    }
}
