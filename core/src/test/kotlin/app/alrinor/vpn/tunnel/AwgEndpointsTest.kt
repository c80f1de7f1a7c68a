/*
 * Specifies how AwgEndpoints orders an AWG endpoint and its alternatives into one list, and how it
 * parses host, port and transport label from an endpoint string. The awg helper builds a transport
 * in which only the endpoint and alternatives vary. The cases cover remembered ports moving
 * matching entries to the front, IPv6 entries regrouped ahead of IPv4 ones, malformed and
 * duplicate entries being dropped, and a cap of four entries.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.AwgParams
import app.alrinor.vpn.api.dto.AwgTransport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AwgEndpointsTest {

    private fun awg(endpoint: String, vararg alternatives: String) = AwgTransport(
        serverPublicKey = "k", endpoint = endpoint, assignedIp = "10.0.0.2/32", allowedIps = listOf("0.0.0.0/0"),
        awgParams = AwgParams(jc = 4, jmin = 40, jmax = 70, s1 = 15, s2 = 20, h1 = 1, h2 = 2, h3 = 3, h4 = 4),
        alternativeEndpoints = alternatives.toList(),
    )

    @Test
    fun `remembered port leads, and an IPv6 device moves v6 ahead behind the head`() {
        val node = awg("a.test:443", "[2001:db8::1]:51820", "c.test:51820")
        // Port 51820 is remembered, so c.test:51820 leads and the rest keep their listed order;
        // with deviceIpv6 the v6 entry moves ahead of a.test:443 but stays behind the head.
        assertEquals(listOf("c.test:51820", "a.test:443", "[2001:db8::1]:51820"), AwgEndpoints.ordered(node, rememberedPort = 51820))
        assertEquals(
            listOf("c.test:51820", "[2001:db8::1]:51820", "a.test:443"),
            AwgEndpoints.ordered(node, rememberedPort = 51820, deviceIpv6 = true),
        )
    }

    @Test
    fun `the remembered v6 entry precedes the v4 one, and ipv6First regroups the rest`() {
        val node = awg("a.test:443", "[2001:db8::1]:443", "b.test:51820", "[2001:db8::2]:51820", "c.test:443")
        // With both ports remembered, the v6 entry on 443 comes first, the v4 entry on 51820
        // second, then the rest in order; c.test:443 falls outside the cap of four.
        assertEquals(
            listOf("[2001:db8::1]:443", "b.test:51820", "a.test:443", "[2001:db8::2]:51820"),
            AwgEndpoints.ordered(node, rememberedPort = 51820, rememberedV6Port = 443),
        )
        // ipv6First then puts the remaining v6 entry ahead of a.test:443, after the two remembered
        // ones.
        assertEquals(
            listOf("[2001:db8::1]:443", "b.test:51820", "[2001:db8::2]:51820", "a.test:443"),
            AwgEndpoints.ordered(node, rememberedPort = 51820, rememberedV6Port = 443, ipv6First = true),
        )
        // A port that matches no entry adds nothing.
        assertEquals(listOf("a.test:443", "[2001:db8::1]:443", "b.test:51820", "[2001:db8::2]:51820"), AwgEndpoints.ordered(node, rememberedPort = 9999))
    }

    @Test
    fun `bad, duplicate and unreachable alternatives are dropped and the deck is capped`() {
        // Dropped here: the repeated e.test:1, port 0, port 70000, which is out of the 16-bit
        // range, and junk with no port; " f.test:2 " is trimmed.
        val node = awg("e.test:1", " f.test:2 ", "e.test:1", "g.test:0", "h.test:70000", "junk", "[::1]:3", "i.test:4", "j.test:5")
        // With deviceIpv6 false the loopback v6 entry is dropped too, which lets j.test:5 into the
        // four slots; when deviceIpv6 is left out the v6 entry stays and j.test:5 is cut.
        assertEquals(listOf("e.test:1", "f.test:2", "i.test:4", "j.test:5"), AwgEndpoints.ordered(node, null, deviceIpv6 = false))
        assertEquals(listOf("e.test:1", "f.test:2", "[::1]:3", "i.test:4"), AwgEndpoints.ordered(node, null))
    }

    @Test
    fun `port and host parsing reject colons that are not the port separator`() {
        assertEquals(51820, AwgEndpoints.portOf("[::1]:51820"))
        assertEquals("[::1]", AwgEndpoints.hostOf("[::1]:51820"))
        assertEquals("udp6:51820", AwgEndpoints.transportLabel("[::1]:51820"))
        // A bare IPv6 address, brackets without a port, port 0, an empty host and a non-numeric
        // port all give no port, and transportLabel then falls back to plain udp.
        for (bad in listOf("2001:db8::1", "[::1]", "host:0", ":443", "host:x")) assertNull(AwgEndpoints.portOf(bad), bad)
        assertEquals("udp", AwgEndpoints.transportLabel("host:x"))
    }
}
