/*
 * Checks how XrayTransportChoice turns one XrayTransport into an ordered list of connection
 * choices: the top-level endpoint comes first, then each alternative in order. IPv6 flags drop or
 * regroup the IPv6 entries, and probe results in reachableFirst move reachable entries ahead. Each
 * choice also renders a report label and its sing-box and Xray stream settings. All four tests
 * read the same fixture, whose four endpoints alternate IPv4 and IPv6, so every ordering rule
 * shows on one list.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.api.dto.XrayTransportOption
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XrayTransportChoiceTest {

    // The comment's example: [v4a, v6b, v4c, v6d].
    private val xray = XrayTransport(
        uuid = "u", endpoint = "a.test:443", serverName = "s", publicKey = "p", shortId = "1", flow = "xtls-rprx-vision",
        network = "", security = "reality", fingerprint = "chrome", spiderX = "/",
        alternatives = listOf(
            XrayTransportOption("[2001:db8::b]:443", "grpc", ""),
            XrayTransportOption("c.test:8443", "xhttp", "", "/x"),
            XrayTransportOption("[2001:db8::d]:8443", "", ""),
        ),
    )

    @Test
    fun `offers the preferred transport first, then the node's alternatives in order`() {
        val all = XrayTransportChoice.allOf(xray)
        assertEquals(listOf("a.test:443", "[2001:db8::b]:443", "c.test:8443", "[2001:db8::d]:8443"), all.map { it.endpoint })
        // A blank network becomes tcp.
        assertEquals(listOf("tcp", "grpc", "xhttp", "tcp"), all.map { it.network })
    }

    @Test
    fun `IPv6 reachability filters or regroups the list`() {
        // With deviceIpv6 = false both bracketed endpoints are dropped, and the two IPv4 ones keep
        // their original order.
        assertEquals(listOf("a.test:443", "c.test:8443"), XrayTransportChoice.allOf(xray, deviceIpv6 = false).map { it.endpoint })
        // The top preference stays first even when it is v4.
        assertEquals(
            listOf("a.test:443", "[2001:db8::b]:443", "[2001:db8::d]:8443", "c.test:8443"),
            XrayTransportChoice.allOf(xray, deviceIpv6 = true).map { it.endpoint },
        )
        // ipv6First moves every v6 ahead, the preferred v4 included, and wins over deviceIpv6 = false.
        assertEquals(
            listOf("[2001:db8::b]:443", "[2001:db8::d]:8443", "a.test:443", "c.test:8443"),
            XrayTransportChoice.allOf(xray, ipv6First = true).map { it.endpoint },
        )
        // Even with ipv6First set, deviceIpv6 = false must leave no IPv6 entry in the result.
        assertTrue(XrayTransportChoice.allOf(xray, deviceIpv6 = false, ipv6First = true).none { it.isIpv6 })
    }

    @Test
    fun `reachable transports move ahead, and none reachable keeps the order`() {
        val all = XrayTransportChoice.allOf(xray)
        // The probe list is shorter than the choices, and null counts as not reachable. Only
        // all[2] has true, so it moves to the front and the rest keep their order: [all[2],
        // all[0], all[1], all[3]].
        assertEquals(listOf(all[2], all[0], all[1], all[3]), XrayTransportChoice.reachableFirst(all, listOf(false, null, true)))
        assertEquals(all, XrayTransportChoice.reachableFirst(all, listOf(false, null, false, false)))
    }

    @Test
    fun `report label and stream blocks follow the network`() {
        val all = XrayTransportChoice.allOf(xray)
        // The label is network, then "6" for an IPv6 host, then ":" and the port. For example,
        // "[2001:db8::b]:443" with grpc gives "grpc6:443".
        assertEquals(listOf("tcp:443", "grpc6:443", "xhttp:8443", "tcp6:8443"), all.map { it.reportLabel })
        // A host without a port gives the bare network name.
        assertEquals("tcp", XrayTransportChoice("host", "tcp", "", null).reportLabel)
        // Plain tcp needs no transport block, so both renderings are empty strings.
        assertEquals("" to "", all[0].singBoxTransportBlock() to all[0].xrayStreamSettings())
        assertTrue("\"service_name\": \"grpc\"" in all[1].singBoxTransportBlock())
        assertTrue("\"serviceName\": \"grpc\"" in all[1].xrayStreamSettings())
        assertTrue("\"path\": \"/x\"" in all[2].singBoxTransportBlock())
        // An xhttp choice with a null path still gets "/" as its Xray path.
        assertTrue("\"path\": \"/\"" in XrayTransportChoice("h:1", "xhttp", "", null).xrayStreamSettings())
    }
}
