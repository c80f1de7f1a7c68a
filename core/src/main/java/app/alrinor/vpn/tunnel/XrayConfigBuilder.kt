/*
 * Turns a connect response into a complete xray-core JSON config, with either a tun inbound
 * (build) or a local SOCKS5 inbound (buildSocks). Both go through buildConfig and differ only in
 * the inbound text and tag. buildConfig picks the transport, parses its endpoint, normalises the
 * bypass domains and, in SMART mode, gathers the Russian domain matchers. It then gives those same
 * matcher lists to dnsServers and routingRules, so names routed direct are also resolved by the
 * direct resolver. The proxy, direct and block outbounds are fixed, and a missing XRay payload or
 * a malformed endpoint throws instead of producing output.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.XrayTransport

/**
 * Stateless object: every call builds a fresh string from its arguments, so callers share nothing
 * but the constants.
 */
internal object XrayConfigBuilder {
    /**
     * The inbound's tag is repeated as inboundTag in every routing rule except the resolver rule,
     * so the rules only match traffic from the inbound that the chosen builder emits.
     */
    private const val TUN_TAG = "tun-in"
    private const val SOCKS_TAG = "socks-in"

    private const val REGION = "ru"

    // Yandex DNS, queried over TCP.
    private const val DIRECT_DNS_IP = "77.88.8.8"
    /**
     * Must name the same host as DIRECT_DNS_IP: this address is the DNS server for direct names,
     * and the IP feeds the /32 rule that sends that resolver's own traffic to the direct outbound.
     */
    private const val DIRECT_DNS_ADDRESS = "tcp://77.88.8.8"

    /**
     * Entry point for the tun tunnel; the defaults give full tunnelling, no bypass domains, QUIC
     * blocked and the server's preferred transport.
     */
    fun build(
        connect: ConnectResponse,
        routingMode: RoutingMode = RoutingMode.FULL,
        directIps: List<String> = emptyList(),
        fingerprintOverride: String? = null,
        blockQuic: Boolean = true,
        directDomains: RussiaDomains = RussiaDomains.EMPTY,
        bypassDomains: Set<String> = emptySet(),
        transport: XrayTransportChoice? = null,
    ): String = buildConfig(connect, routingMode, directIps, TUN_TAG, tunInbound(), fingerprintOverride, blockQuic, directDomains, bypassDomains, transport)

    // Same outbound and routing, but with a local SOCKS5 inbound instead of the `tun` inbound.
    fun buildSocks(
        connect: ConnectResponse,
        routingMode: RoutingMode = RoutingMode.FULL,
        directIps: List<String> = emptyList(),
        socksHost: String = "127.0.0.1",
        socksPort: Int = 10808,
        fingerprintOverride: String? = null,
        blockQuic: Boolean = true,
        directDomains: RussiaDomains = RussiaDomains.EMPTY,
        bypassDomains: Set<String> = emptySet(),
        transport: XrayTransportChoice? = null,
    ): String = buildConfig(connect, routingMode, directIps, SOCKS_TAG, socksInbound(socksHost, socksPort), fingerprintOverride, blockQuic, directDomains, bypassDomains, transport)

    /**
     * Only inboundTag and inboundJson differ between the two public builders, and the tag must
     * match the one inside inboundJson.
     */
    private fun buildConfig(
        connect: ConnectResponse,
        routingMode: RoutingMode,
        directIps: List<String>,
        inboundTag: String,
        inboundJson: String,
        fingerprintOverride: String? = null,
        blockQuic: Boolean = true,
        directDomains: RussiaDomains = RussiaDomains.EMPTY,
        bypassDomains: Set<String> = emptySet(),
        transport: XrayTransportChoice? = null,
    ): String {
        // Throws IllegalArgumentException with this message when the response has no XRay payload,
        // before anything else is built.
        val xray = requireNotNull(connect.xray) { "Missing XRay transport payload." }
        // Transport to build with: the caller's choice if given, else the server's preferred one.
        val transportChoice = transport ?: XrayTransportChoice.preferredOf(xray)
        // Expects "host:port" or "[ipv6]:port"; a malformed string throws from Endpoint.parse.
        val endpoint = Endpoint.parse(transportChoice.endpoint)
        val smart = routingMode == RoutingMode.SMART
        // User bypass domains apply in both modes; the Russian list only in SMART.
        val userMatchers =
            bypassDomains.map { it.trim().lowercase().removePrefix("*.").removePrefix(".").trimEnd('.') }.filter { it.isNotEmpty() }.distinct()
                .map { "domain:$it" }
        val ruMatchers = if (smart) ruDomainMatchers(directDomains) else emptyList()
        // The normalisation above turns " *.Example.COM. " into "domain:example.com" and
        // ".foo.org" into "domain:foo.org", and drops entries that end up blank. The union removes
        // duplicates, such as a user "ru" colliding with the list's "domain:ru". In SMART mode it
        // is never empty, because ruDomainMatchers always adds "domain:ru".
        val directNames = (userMatchers + ruMatchers).distinct()
        val dnsJson = dnsServers(connect.dns, directNames)

        // queryStrategy UseIPv4 makes the built-in DNS return only IPv4 answers. A non-null
        // fingerprintOverride replaces the server's fingerprint. The transport's
        // xrayStreamSettings text is spliced in right after the comma that follows security, so it
        // sits between that member and realitySettings. The sockopt segment size reuses the tun
        // MTU value of 1280.
        return """
            {
              "log": {
                "loglevel": "warning"
              },
              "policy": {
                "levels": {
                  "0": {
                    "bufferSize": 512
                  }
                }
              },
              "dns": {
                "servers": $dnsJson,
                "queryStrategy": "UseIPv4"
              },
              "inbounds": [
                $inboundJson
              ],
              "outbounds": [
                {
                  // No "mux" block on purpose. With flow set, xray-core forces XUDP on when no
                  // block is present, and UDP then passes on every port except 443 — which
                  // xudpProxyUDP443 refuses by default. Any explicit block that could override that
                  // default also changes the mux state, and every state that allows 443 breaks TCP
                  // outright (measured: 000 in ~0.2 s at concurrency 8 and 0). A block that merely
                  // disables mux takes XUDP down with it, losing the UDP that would otherwise work.
                  // See docs/research/xray-core-revival-ledger-2026-08-28.md for the full matrix.
                  "tag": "proxy",
                  "protocol": "vless",
                  "settings": {
                    "vnext": [
                      {
                        "address": "${endpoint.host}",
                        "port": ${endpoint.port},
                        "users": [
                          {
                            "id": "${xray.uuid}",
                            "flow": "${transportChoice.flow}",
                            "encryption": "none"
                          }
                        ]
                      }
                    ]
                  },
                  "streamSettings": {
                    "network": "${transportChoice.network}",
                    "security": "${xray.security}",${transportChoice.xrayStreamSettings()}
                    "realitySettings": {
                      "serverName": "${xray.serverName}",
                      "fingerprint": "${fingerprintOverride ?: xray.fingerprint}",
                      "publicKey": "${xray.publicKey}",
                      "shortId": "${xray.shortId}",
                      "spiderX": "${xray.spiderX}",
                      "show": false
                    },
                    "sockopt": {
                      "tcpMaxSeg": 1280
                    }
                  }
                },
                {
                  "tag": "direct",
                  "protocol": "freedom",
                  "settings": {
                    // Sniffing hands the *name* to the outbound (destOverride), so anything routed
                    // direct by name arrives here as a domain and has to be resolved locally. Go's
                    // system resolver is not usable inside a VpnService, so without this every
                    // direct-by-name rule would match and then fail to dial. Inert when nothing is
                    // routed direct, which is why it is unconditional.
                    "domainStrategy": "UseIP"
                  }
                },
                {
                  "tag": "block",
                  "protocol": "blackhole"
                }
              ],
              "routing": {
                // Deliberately AsIs: the name layer matches names, the address layer matches
                // addresses. IPIfNonMatch would resolve every unmatched domain through the internal
                // DNS just to test it against the CIDR list — a round-trip per connection to make
                // the address layer cover traffic the name layer is there for.
                "domainStrategy": "AsIs",
                "rules": ${routingRules(routingMode, directIps, inboundTag, blockQuic, userMatchers, ruMatchers)}
              }
            }
        """.trimIndent()
    }

    /**
     * Sniffing with routeOnly false lets routing match the sniffed HTTP, TLS or QUIC name and also
     * hands that name to the outbound, which is why the direct outbound resolves names itself.
     */
    private fun tunInbound(): String = """{
          "tag": "$TUN_TAG",
          "port": 0,
          "protocol": "tun",
          "settings": {
            "name": "alrinor0",
            "MTU": 1280
          },
          "sniffing": {
            "enabled": true,
            "destOverride": ["http", "tls", "quic"],
            "routeOnly": false
          }
        }"""

    /**
     * Listens on the given host and port with UDP relaying on, and sniffs the same protocols as
     * the tun inbound, so name rules behave the same with either inbound.
     */
    private fun socksInbound(host: String, port: Int): String = """
        {
                  "tag": "$SOCKS_TAG",
                  "listen": "$host",
                  "port": $port,
                  "protocol": "socks",
                  "settings": {
                    "udp": true
                  },
                  "sniffing": {
                    "enabled": true,
                    "destOverride": ["http", "tls", "quic"],
                    "routeOnly": false
                  }
                }
    """.trimIndent()

    private fun routingRules(
        mode: RoutingMode,
        directIps: List<String>,
        inboundTag: String,
        blockQuic: Boolean,
        userMatchers: List<String>,
        ruMatchers: List<String>,
    ): String {
        // Sends UDP to port 443 to the blackhole outbound; it goes first because routing takes the
        // first matching rule, so no later direct or proxy rule can claim that traffic.
        val quicBlock = """
            {
                    "type": "field",
                    "inboundTag": ["$inboundTag"],
                    "network": "udp",
                    "port": 443,
                    "outboundTag": "block"
                  }
        """.trimIndent()
        // Has no condition beyond the inbound, so it matches everything that is left and must stay
        // last.
        val catchAll = """
            {
                    "type": "field",
                    "inboundTag": ["$inboundTag"],
                    "outboundTag": "proxy"
                  }
        """.trimIndent()
        // Keeps the direct DNS resolver itself outside the tunnel.
        val resolverDirect = """{
        "type": "field",
        "ip": ["$DIRECT_DNS_IP/32"],
        "outboundTag": "direct"
      }"""

        // Used only in SMART mode; the directIps entries go into the array exactly as given.
        val ipRule = """
            {
                    "type": "field",
                    "inboundTag": ["$inboundTag"],
                    "ip": ${directIps.toJsonArray()},
                    "outboundTag": "direct"
                  }
        """.trimIndent()

        // A local function, so each call closes over inboundTag; user and Russian matchers get
        // separate rules with the same direct outbound.
        fun domainRule(matchers: List<String>) = """
            {
                    "type": "field",
                    "inboundTag": ["$inboundTag"],
                    "domain": ${matchers.toJsonArray()},
                    "outboundTag": "direct"
                  }
        """.trimIndent()

        // Order matters because the first match wins. SMART with QUIC blocked, one bypass domain
        // and some direct IPs gives quicBlock, resolverDirect, user domains, Russian domains, the
        // IP rule and the catch-all. FULL with QUIC allowed and no bypass gives only the
        // catch-all, and FULL ignores directIps.
        val rules = buildList {
            if (blockQuic) add(quicBlock)
            // The resolver rule is the only one without an inboundTag. It is added exactly when
            // dnsServers adds the direct resolver, that is, when some name goes direct.
            if (userMatchers.isNotEmpty() || ruMatchers.isNotEmpty()) add(resolverDirect)
            // User bypass domains go direct in both modes.
            if (userMatchers.isNotEmpty()) add(domainRule(userMatchers))
            if (mode == RoutingMode.SMART) {
                // SMART: Russian domains and the direct IPs go direct, the rest through the tunnel.
                if (ruMatchers.isNotEmpty()) add(domainRule(ruMatchers))
                // Skipped when directIps is empty, so no rule with an empty ip list is emitted.
                if (directIps.isNotEmpty()) add(ipRule)
            }
            // Always added, so the list always has at least one element to join.
            add(catchAll)
        }
        return "[\n                  ${rules.joinToString(",\n                  ")}\n                ]"
    }

    // Russian names: the .ru TLD, the list's suffixes (with subdomains) and its exact names (`full:`).
    private fun ruDomainMatchers(directDomains: RussiaDomains): List<String> = buildList {
        // Always added, so the result is never empty, even for RussiaDomains.EMPTY.
        add("domain:ru")
        // "domain:" matches the name and all its subdomains: the suffix ".example.ru" becomes
        // "domain:example.ru" and also matches "a.example.ru".
        directDomains.suffixes.forEach { add("domain:" + it.removePrefix(".")) }
        // "full:" matches only that exact name: "mail.example.ru" matches, but "x.mail.example.ru"
        // does not.
        directDomains.exact.forEach { add("full:$it") }
    }

    // Names routed direct are resolved by the direct DNS first; everything else by the given servers.
    private fun dnsServers(dns: List<String>, directNames: List<String>): String {
        val tunneled = dns.toJsonArray()
        // With no direct names the given servers are used as they are; an empty dns list yields
        // "[]".
        if (directNames.isEmpty()) return tunneled
        // The domains field makes the built-in DNS prefer this server for those names over the
        // others.
        val local = """{ "address": "$DIRECT_DNS_ADDRESS", "domains": ${directNames.toJsonArray()} }"""
        return if (dns.isEmpty()) "[$local]" else "[$local, ${tunneled.removePrefix("[")}"
    }

    /**
     * Wraps each element in double quotes and joins them with ", " inside brackets; an empty list
     * gives "[]".
     */
    private fun List<String>.toJsonArray() = joinToString(prefix = "[", postfix = "]") { "\"$it\"" }

    /**
     * The host is stored without brackets, so an IPv6 address reaches the config's address field
     * bare.
     */
    private data class Endpoint(val host: String, val port: Int) {
        companion object {
            // Supports IPv4/domain "host:port" and bracketed IPv6 "[host]:port"; otherwise the last
            // ':' separates the port from the host.
            fun parse(raw: String): Endpoint {
                val host: String
                val portText: String
                // Bracketed form: "[::1]:8443" has close at 4, needs ':' at index 5, and gives
                // host "::1" and port text "8443".
                if (raw.startsWith("[")) {
                    val close = raw.indexOf(']')
                    require(close > 0 && close + 2 <= raw.length && raw[close + 1] == ':') { "Invalid endpoint: $raw" }
                    host = raw.substring(1, close)
                    portText = raw.substring(close + 2)
                } else {
                    // Unbracketed form splits at the last colon: "example.com:443" gives host
                    // "example.com" and port 443. A colon at either end is rejected.
                    val colon = raw.lastIndexOf(':')
                    require(colon > 0 && colon < raw.length - 1) { "Invalid endpoint: $raw" }
                    host = raw.substring(0, colon)
                    portText = raw.substring(colon + 1)
                }
                // toInt throws NumberFormatException when the port text is not a number.
                return Endpoint(host = host, port = portText.toInt())
            }
        }
    }
}
