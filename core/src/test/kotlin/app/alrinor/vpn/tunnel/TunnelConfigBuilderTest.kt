/*
 * Checks the WireGuard-style text TunnelConfigBuilder renders from an AWG connect response, and
 * the helpers that read and rewrite the peer endpoint. The params fixture mixes set, blank and
 * padded optional fields, so the expected text shows which are trimmed and which are left out.
 * endpointOf and withEndpoint are tested on hand-written text, including CRLF line endings and a
 * second Endpoint line under [Peer].
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.AwgParams
import app.alrinor.vpn.api.dto.AwgTransport
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TunnelConfigBuilderTest {

    /**
     * Blank strings such as h2Range, i2 and rekeyTimeout must vanish from the output and padded
     * ones are trimmed; the set h1Range replaces the numeric h1 on the H1 line, while H2 stays
     * numeric.
     */
    private val params = AwgParams(
        jc = 4, jmin = 40, jmax = 70, s1 = 15, s2 = 20, h1 = 1, h2 = 2, h3 = 3, h4 = 4,
        h1Range = " 100-200 ", h2Range = " ", i1 = "<b 0x01>", i2 = " ",
        headerProtectionKey = " key ", rekeyTimeout = " ", randomTrailers = true, disableCookies = false,
    )

    private fun connect(dns: List<String> = listOf("10.66.0.1", "1.1.1.1"), awg: AwgTransport? = AwgTransport(
        serverPublicKey = "SERVERPUB", endpoint = "127.0.0.1:51820", assignedIp = "10.66.0.2/32",
        allowedIps = listOf("0.0.0.0/0", "::/0"), awgParams = params,
    )) = ConnectResponse(sessionId = "s1", protocol = 0, dns = dns, sessionExpiresAt = null, awg = awg, xray = null, proxy = null)

    @Test
    fun `renders the AWG config of a connect response`() {
        // S3 and S4 appear as 0 although the params set neither, DisableCookies is absent because
        // it is false, and trimIndent leaves exactly one newline after the Peer block.
        val expected = """
            [Interface]
            PrivateKey = PRIV
            Address = 10.66.0.2/32
            DNS = 10.66.0.1, 1.1.1.1
            Jc = 4
            Jmin = 40
            Jmax = 70
            S1 = 15
            S2 = 20
            S3 = 0
            S4 = 0
            H1 = 100-200
            H2 = 2
            H3 = 3
            H4 = 4
            I1 = <b 0x01>
            HeaderProtectionKey = key
            RandomTrailers = on

            [Peer]
            PublicKey = SERVERPUB
            Endpoint = 127.0.0.1:51820
            AllowedIPs = 0.0.0.0/0, ::/0
            PersistentKeepalive = 25

        """.trimIndent()
        assertEquals(expected, TunnelConfigBuilder.build(connect(), "PRIV"))
    }

    @Test
    fun `empty DNS omits the line, split list and endpoint override land in the config`() {
        // Passes an endpoint override and an EXCLUDE list of two packages, which should be written
        // comma-separated as ExcludedApplications.
        val exclude = TunnelConfigBuilder.build(
            connect(dns = emptyList()), "PRIV", SplitTunnelConfig(SplitTunnelMode.EXCLUDE, setOf("a", "b")), endpoint = "[::1]:443",
        )
        assertFalse(exclude.lines().any { it.startsWith("DNS") })
        assertTrue("ExcludedApplications = a, b" in exclude.lines())
        assertEquals("[::1]:443", TunnelConfigBuilder.endpointOf(exclude))

        val include = TunnelConfigBuilder.build(connect(), "PRIV", SplitTunnelConfig(SplitTunnelMode.INCLUDE, setOf("a")))
        assertTrue("IncludedApplications = a" in include.lines())
        // A mode with no packages is inactive: neither key is written.
        val empty = TunnelConfigBuilder.build(connect(), "PRIV", SplitTunnelConfig(SplitTunnelMode.INCLUDE, emptySet()))
        assertFalse("Applications" in empty)
    }

    @Test
    fun `a response without the AWG payload yields no config`() {
        // Without the AWG payload, build throws instead of returning partial text.
        assertThrows<IllegalArgumentException> { TunnelConfigBuilder.build(connect(awg = null), "PRIV") }
    }

    @Test
    fun `withEndpoint and endpointOf read and rewrite only the first Peer endpoint`() {
        // The input uses CRLF endings; the Endpoint under [Interface] is ignored and only the
        // first one under [Peer] is read.
        val text = "[Interface]\r\nEndpoint = iface:1\r\n[Peer]\r\nEndpoint = old:1\r\nEndpoint = second:2\r\n"
        assertEquals("old:1", TunnelConfigBuilder.endpointOf(text))
        // The rewritten text comes back with LF endings, and only the first Peer endpoint changes.
        assertEquals(
            "[Interface]\nEndpoint = iface:1\n[Peer]\nEndpoint = new:9\nEndpoint = second:2\n",
            TunnelConfigBuilder.withEndpoint(text, "new:9"),
        )
        val noEndpoint = "[Interface]\nEndpoint = iface:1\n[Peer]\nPublicKey = k\n"
        // When [Peer] has no Endpoint line, the text is returned unchanged and no endpoint is
        // added.
        assertEquals(noEndpoint, TunnelConfigBuilder.withEndpoint(noEndpoint, "new:9"))
        assertNull(TunnelConfigBuilder.endpointOf(noEndpoint))
        // An Endpoint line with an empty value reads as null.
        assertNull(TunnelConfigBuilder.endpointOf("[Peer]\nEndpoint =\n"))
    }
}
