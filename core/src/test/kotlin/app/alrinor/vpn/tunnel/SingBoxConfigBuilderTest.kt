/*
 * Parses the JSON text from SingBoxConfigBuilder and checks the VLESS Reality outbound, the DNS
 * servers and rules, the route rules and the single inbound in it. The connect helper builds a
 * ConnectResponse that carries only the Xray payload. The obj, arr and str extensions use
 * getValue, so a missing key throws and fails the test. Several checks compare rules as serialized
 * JSON strings with the outbound or server key removed, so both key order and rule order matter.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SingBoxConfigBuilderTest {

    private val xray = XrayTransport(
        uuid = "uuid-1", endpoint = "127.0.0.1:8443", serverName = "node.test", publicKey = "PBK", shortId = "ab12",
        flow = "xtls-rprx-vision", network = "tcp", security = "reality", fingerprint = "firefox", spiderX = "/",
    )

    private fun connect(x: XrayTransport? = xray, dns: List<String> = listOf("10.66.0.1")) =
        ConnectResponse(sessionId = "s1", protocol = 1, dns = dns, sessionExpiresAt = null, awg = null, xray = x, proxy = null)

    private fun parse(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    private fun JsonObject.obj(key: String) = getValue(key).jsonObject
    private fun JsonObject.arr(key: String) = getValue(key).jsonArray.map { it.jsonObject }
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `full mode sends everything through the VLESS Reality proxy`() {
        val cfg = parse(SingBoxConfigBuilder.build(connect()))
        val proxy = cfg.arr("outbounds").first { it.str("tag") == "proxy" }
        // jsonPrimitive.content returns a numeric primitive as its text, so the port compares as
        // the string 8443.
        assertEquals(listOf("127.0.0.1", "8443", "uuid-1", "xtls-rprx-vision"), listOf("server", "server_port", "uuid", "flow").map { proxy.str(it) })
        val tls = proxy.obj("tls")
        assertEquals("node.test", tls.str("server_name"))
        assertEquals("firefox", tls.obj("utls").str("fingerprint"))
        assertEquals(listOf("PBK", "ab12"), listOf("public_key", "short_id").map { tls.obj("reality").str(it) })
        // Only the remote resolver, through the proxy; only the DNS hand-off rule.
        assertEquals(listOf("tcp://10.66.0.1"), cfg.obj("dns").arr("servers").map { it.str("address") })
        assertEquals(listOf("dns-out"), cfg.obj("route").arr("rules").map { it.str("outbound") })
        assertEquals("proxy", cfg.obj("route").str("final"))
    }

    @Test
    fun `blank fingerprint, missing DNS and a bracketed v6 endpoint fall back as documented`() {
        val cfg = parse(SingBoxConfigBuilder.build(connect(xray.copy(fingerprint = "", endpoint = "[2001:db8::1]:443"), dns = listOf(" "))))
        val proxy = cfg.arr("outbounds").first { it.str("tag") == "proxy" }
        assertEquals("2001:db8::1", proxy.str("server"))
        assertEquals("443", proxy.str("server_port"))
        assertEquals("chrome", proxy.obj("tls").obj("utls").str("fingerprint"))
        assertEquals("tcp://1.1.1.1", cfg.obj("dns").arr("servers").single().str("address"))
    }

    @Test
    fun `smart mode with split, bypass, local network and grpc keeps valid JSON and rule order`() {
        val text = SingBoxConfigBuilder.build(
            connect(),
            routingMode = RoutingMode.SMART,
            directIps = listOf("5.0.0.0/8", "bad"),
            bypassDomains = setOf(" Example.COM ", ""),
            processSplit = SplitTunnelConfig(SplitTunnelMode.INCLUDE, setOf("firefox")),
            directDomains = RussiaDomains(exact = listOf("ya.ru", "bad name"), suffixes = listOf(".vk.com")),
            transport = XrayTransportChoice("127.0.0.1:9000", XrayTransportChoice.NETWORK_GRPC, "", "svc"),
            localNetwork = LocalNetworkPlan(LocalNetworkRoutes.Selection(excluded = listOf(LocalNetworkRoutes.Cidr("192.168.1.0", 24))), allowed = true),
        )
        val cfg = parse(text)
        assertEquals(listOf("dns-remote", "dns-direct"), cfg.obj("dns").arr("servers").map { it.str("tag") })
        // One bypass domain yields two suffix entries, the bare name and its dotted form, so the
        // domain and its subdomains both match.
        val suffixes = """{"domain_suffix":["example.com",".example.com"]}"""
        val smart = """{"domain":["ya.ru"],"domain_suffix":[".vk.com"]}"""
        val dnsRules = cfg.obj("dns").arr("rules")
        // The DNS rules repeat the bypass, .ru and smart-domain route rules in the same order, and
        // every one of them resolves through dns-direct.
        assertEquals(listOf(suffixes, """{"domain_suffix":[".ru"]}""", smart), dnsRules.map { JsonObject(it - "server").toString() })
        assertEquals(setOf("dns-direct"), dnsRules.map { it.str("server") }.toSet())
        // Order matters: DNS hand-off, local network, process split, bypass, .ru, smart domains, smart IPs.
        // INCLUDE inverts the process rule, so everything but the listed apps goes direct.
        val rules = cfg.obj("route").arr("rules")
        assertEquals(
            listOf(
                """{"protocol":"dns"}""", """{"ip_cidr":["192.168.1.0/24"]}""", """{"invert":true,"process_name":["firefox"]}""",
                suffixes, """{"domain_suffix":[".ru"]}""", smart, """{"ip_cidr":["5.0.0.0/8"]}""",
            ),
            rules.map { JsonObject(it - "outbound").toString() },
        )
        // Only the first rule goes to dns-out; the six after it all go direct.
        assertEquals(listOf("dns-out") + List(6) { "direct" }, rules.map { it.str("outbound") })
        // The allowed local network is also kept out of the inbound's routes, as well as being
        // sent direct by a route rule.
        assertEquals("""["192.168.1.0/24"]""", cfg.arr("inbounds").single().getValue("route_exclude_address").toString())
        val transport = cfg.arr("outbounds").first { it.str("tag") == "proxy" }.obj("transport")
        // NETWORK_GRPC gives the proxy outbound a grpc transport block that carries the service
        // name svc.
        assertEquals(listOf("grpc", "svc"), listOf("type", "service_name").map { transport.str(it) })
    }

    @Test
    fun `bypass domains alone still emit the direct DNS server they point at`() {
        val cfg = parse(
            SingBoxConfigBuilder.build(
                connect(), bypassDomains = setOf("example.com"), processSplit = SplitTunnelConfig(SplitTunnelMode.EXCLUDE, setOf("app")),
            ),
        )
        // Without any smart-routing options, the direct DNS server is still emitted because the
        // bypass DNS rule names it.
        assertEquals(listOf("dns-remote", "dns-direct"), cfg.obj("dns").arr("servers").map { it.str("tag") })
        val process = cfg.obj("route").arr("rules")[1]
        // EXCLUDE yields a plain process rule with no invert key, unlike INCLUDE in the test
        // above; it sits at index 1 because no local-network rule comes before it.
        assertEquals(listOf("process_name", "outbound"), process.keys.toList())
    }

    @Test
    fun `missing payload or malformed endpoint builds nothing`() {
        // A missing Xray payload, and endpoints lacking a port, a host or the separator after the
        // brackets, all throw IllegalArgumentException instead of building a config.
        assertThrows<IllegalArgumentException> { SingBoxConfigBuilder.build(connect(x = null)) }
        for (endpoint in listOf("noport", ":443", "[::1]443", "host:")) {
            assertThrows<IllegalArgumentException>(endpoint) { SingBoxConfigBuilder.build(connect(xray.copy(endpoint = endpoint))) }
        }
    }

    @Test
    fun `ruLayer keeps the usable direct entries and counts the rest`() {
        val layer = SingBoxConfigBuilder.ruLayer(
            listOf("10.0.0.0/8", "1.2.3.4", "300.1.1.1", "1.2.3.0/33"),
            RussiaDomains(exact = listOf(" YA.ru ", "a\"b", "."), suffixes = listOf(".vk.com", " ")),
        )
        assertEquals(listOf("10.0.0.0/8", "1.2.3.4"), layer.ipCidrs)
        assertEquals(RussiaDomains(listOf("ya.ru"), listOf(".vk.com")), layer.domains)
        // Three domains are dropped: a"b with its quote, the lone dot and the blank suffix; "
        // YA.ru " is kept after trimming and lowercasing.
        assertEquals(2 to 3, layer.droppedIps to layer.droppedDomains)
    }
}
