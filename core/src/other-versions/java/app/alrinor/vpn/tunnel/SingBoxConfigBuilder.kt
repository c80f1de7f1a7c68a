package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode

/**
 * Generates a sing-box JSON configuration that routes the device's traffic
 * through a VLESS + REALITY outbound.
 *
 * Routes all traffic over a local TUN interface, sniffs the destination, and
 * resolves DNS through the proxy by default.
 */
object SingBoxConfigBuilder {

    fun build(
        connect: ConnectResponse,
        routingMode: RoutingMode = RoutingMode.FULL,
        directIps: List<String> = emptyList(),
        tunAddress: String = TUN_ADDRESS,
        tunMtu: Int = TUN_MTU,
        bypassDomains: Set<String> = emptySet(),
        processSplit: SplitTunnelConfig = SplitTunnelConfig.OFF,
        directDomains: RussiaDomains = RussiaDomains.EMPTY,
        transport: XrayTransportChoice? = null,
    ): String {
        // Throws IllegalArgumentException when the response has no XRay payload.
        val xray = requireNotNull(connect.xray) { "Missing XRay transport payload." }
        // An explicit transport overrides the one derived from the payload.
        val chosen = transport ?: XrayTransportChoice.preferredOf(xray)
        val (host, port) = parseEndpoint(chosen.endpoint)
        val flow = chosen.flow
        val transportBlock = chosen.singBoxTransportBlock()
        // Only the first DNS entry is used. An empty list or a blank first entry falls back to the
        // fixed default.
        val dns = connect.dns.firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: "1.1.1.1"
        // A blank fingerprint falls back to "chrome".
        val fingerprint = xray.fingerprint.ifBlank { "chrome" }

        val isSmart = routingMode == RoutingMode.SMART

        // User-defined "send to direct" bypass list. Normalised here so every
        // layer (split-DNS rule + route rule) splits identically; a domain
        // matches itself and all its subdomains.
        val bypass = bypassDomains.asSequence()
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

        // A direct DNS server is needed whenever Russian traffic or a user
        // bypass-domain list is split off the proxy.
        val needsDirectDns = isSmart || bypass.isNotEmpty()

        // Curated RU direct-list — only in smart mode and only when non-empty.
        val ruDomains = if (isSmart && !directDomains.isEmpty) directDomains else null

        // Pre-render the domain-matcher fragment reused across the DNS rule and
        // the route rule. Returns inner JSON fields without the enclosing braces
        // so each caller can wrap with its own `{ ... }` and outbound/server.
        val ruDomainMatch: String? = ruDomains?.let {
            buildString {
                if (it.exact.isNotEmpty()) append("\"domain\": ").append(toJsonArray(it.exact))
                // The comma is written only when both arrays are present, keeping the fragment
                // valid with either one alone.
                if (it.exact.isNotEmpty() && it.suffixes.isNotEmpty()) append(", ")
                if (it.suffixes.isNotEmpty()) append("\"domain_suffix\": ").append(toJsonArray(it.suffixes))
            }
        }

        // Per-app split, matched with sing-box's `process_name` rule.
        val activeSplit = processSplit.takeIf { it.isActive }

        val splitRule: String? = activeSplit?.let { s ->
            val pkgs = s.packages.map { it.trim() }.filter { it.isNotEmpty() }
            // A package list that is blank after trimming gives no rule, so an empty process_name
            // matcher is never emitted.
            if (pkgs.isEmpty()) {
                null
            } else {
                when (s.mode) {
                    // EXCLUDE: listed apps direct, all other apps proxied.
                    SplitTunnelMode.EXCLUDE -> {
                        "{ \"process_name\": ${toJsonArray(pkgs)}, \"outbound\": \"direct\" }"
                    }
                    // INCLUDE: listed apps proxied, all other apps direct.
                    // `invert: true` turns the matcher into "not process_name in X".
                    SplitTunnelMode.INCLUDE -> {
                        "{ \"invert\": true, \"process_name\": ${toJsonArray(pkgs)}, \"outbound\": \"direct\" }"
                    }
                    else -> null
                }
            }
        }

        // DNS servers: always the remote (through proxy); add a direct resolver
        // only when some traffic is split off the proxy.
        val dnsServers = buildString {
            append("{ \"tag\": \"dns-remote\", \"address\": \"tcp://$dns\", \"detour\": \"proxy\" }")
            if (needsDirectDns) {
                // Added only when smart mode or a bypass list needs it, because the direct rules
                // resolve through "dns-direct".
                append(",\n                  { \"tag\": \"dns-direct\", \"address\": \"$DIRECT_DNS\", \"detour\": \"direct\" }")
            }
        }

        // DNS rules: bypass-domains first (resolved directly), then smart-mode RU matchers.
        val dnsRules = buildList {
            if (bypass.isNotEmpty()) {
                // Each bypass domain becomes a pair, so ["vk.com"] matches both "vk.com" and
                // ".vk.com".
                add("{ \"domain_suffix\": ${toSuffixArray(bypass)}, \"server\": \"dns-direct\" }")
            }
            if (isSmart) {
                add("{ \"rule_set\": [\"geosite-ru\"], \"server\": \"dns-direct\" }")
                add("{ \"domain_suffix\": [\".ru\"], \"server\": \"dns-direct\" }")
                // Only added when the curated list is non-empty in smart mode, so a "{ , ... }"
                // object never appears.
                ruDomainMatch?.let { add("{ $it, \"server\": \"dns-direct\" }") }
            }
        }.let {
            // With no rules the fragment is empty, so no empty "rules" key is emitted. Otherwise
            // it ends with a comma because "final" follows it in the template.
            if (it.isEmpty()) "" else "\n                \"rules\": [\n                  " +
                it.joinToString(",\n                  ") + "\n                ],"
        }

        // Remote geo rule-sets used to detect Russian traffic in smart mode.
        val ruleSets = if (isSmart) """
                "rule_set": [
                  { "type": "remote", "tag": "geoip-ru", "format": "binary", "url": "$GEOIP_URL", "download_detour": "proxy", "update_interval": "120h" },
                  { "type": "remote", "tag": "geosite-ru", "format": "binary", "url": "$GEOSITE_URL", "download_detour": "proxy", "update_interval": "120h" }
                ],""" else ""

        // sing-box applies the first matching route rule, so order matters. DNS queries are caught
        // by the first rule and sent to dns-out before any direct rule. The per-app split comes
        // next, so its apps are decided before the bypass and geo rules run. Anything unmatched
        // falls to "final": "proxy".
        var routeRules = buildString {
            append("{ \"protocol\": \"dns\", \"outbound\": \"dns-out\" }")
            // Per-app split rule (if any). Sits right after the DNS rule
            // so excluded/non-selected traffic skips the geo bypass below.
            splitRule?.let { append(",\n                  $it") }
            // User-defined away-from-VPN domains (split-routing bypass list).
            if (bypass.isNotEmpty()) {
                append(",\n                  { \"domain_suffix\": ${toSuffixArray(bypass)}, \"outbound\": \"direct\" }")
            }
            if (isSmart) {
                // .ru domains go direct regardless of the IP they resolve to.
                append(",\n                  { \"domain_suffix\": [\".ru\"], \"outbound\": \"direct\" }")
                // Russian traffic (by destination IP or domain) goes direct.
                append(",\n                  { \"rule_set\": [\"geoip-ru\", \"geosite-ru\"], \"outbound\": \"direct\" }")
                // Curated extra-direct domains.
                ruDomainMatch?.let { append(",\n                  { $it, \"outbound\": \"direct\" }") }
                // Listed direct IPs, checked after the geo/domain rules.
                if (directIps.isNotEmpty()) {
                    append(",\n                  { \"ip_cidr\": ${toJsonArray(directIps)}, \"outbound\": \"direct\" }")
                }
            }
        }

        // The splices depend on the template's punctuation. $dnsRules and $ruleSets each carry
        // their own trailing comma. $transportBlock sits after "packet_encoding", so it must be
        // empty or end with a comma before "tls".
        return """
            {
              "log": { "level": "warning" },
              "dns": {
                "servers": [
                  $dnsServers
                ],$dnsRules
                "final": "dns-remote",
                "strategy": "ipv4_only"
              },
              "inbounds": [
                {
                  "type": "tun",
                  "tag": "tun-in",
                  "address": ["$tunAddress"],
                  "mtu": $tunMtu,
                  "auto_route": true,
                  "strict_route": false,
                  "stack": "gvisor",
                  "sniff": true,
                  "sniff_override_destination": true
                }
              ],
              "outbounds": [
                {
                  "type": "vless",
                  "tag": "proxy",
                  "server": "$host",
                  "server_port": $port,
                  "uuid": "${xray.uuid}",
                  "flow": "$flow",
                  "packet_encoding": "xudp",$transportBlock
                  "tls": {
                    "enabled": true,
                    "server_name": "${xray.serverName}",
                    "utls": { "enabled": true, "fingerprint": "$fingerprint" },
                    "reality": {
                      "enabled": true,
                      "public_key": "${xray.publicKey}",
                      "short_id": "${xray.shortId}"
                    }
                  }
                },
                { "type": "direct", "tag": "direct" },
                { "type": "dns", "tag": "dns-out" }
              ],
              "route": {$ruleSets
                "rules": [
                  $routeRules
                ],
                "final": "proxy",
                "auto_detect_interface": true
              }
            }
        """.trimIndent()
    }

    /** Splits a "host:port" or "[ipv6]:port" endpoint into (host, port). */
    private fun parseEndpoint(endpoint: String): Pair<String, Int> {
        val host: String
        val port: Int
        if (endpoint.startsWith("[")) {
            val end = endpoint.indexOf(']')
            // Bracketed form requires a ']' after index 0 and a ':' right after it.
            // "[2001:db8::1]:443" gives host "2001:db8::1" and port 443. With "[::1]:" the port
            // text is empty and toInt throws NumberFormatException.
            require(end > 0 && end + 2 <= endpoint.length && endpoint[end + 1] == ':') {
                "Invalid endpoint: $endpoint"
            }
            host = endpoint.substring(1, end)
            port = endpoint.substring(end + 2).toInt()
        } else {
            val idx = endpoint.lastIndexOf(':')
            // lastIndexOf keeps any earlier colons in the host. The range check requires a
            // non-empty host and at least one character after the colon. "example.com:443" gives
            // ("example.com", 443).
            require(idx in 1 until endpoint.lastIndex) { "Invalid endpoint: $endpoint" }
            host = endpoint.substring(0, idx)
            // A non-numeric port throws NumberFormatException. Any Int parses, and the port range
            // isn't checked here.
            port = endpoint.substring(idx + 1).toInt()
        }
        return host to port
    }

    private fun toJsonArray(items: List<String>): String =
        items.joinToString(prefix = "[", postfix = "]") { "\"$it\"" }

    /**
     * Suffix matcher for a user bypass-domain list: each domain matches itself
     * AND all subdomains (`vk.com` → `vk.com`, `.vk.com`).
     */
    private fun toSuffixArray(domains: List<String>): String =
        toJsonArray(
            domains.flatMap { d -> listOf(d, ".$d") }.distinct(),
        )

    private const val TUN_ADDRESS = "172.19.0.1/30"
    private const val TUN_MTU = 9000
    /** Direct resolver used for traffic split off the proxy. */
    private const val DIRECT_DNS = "tcp://77.88.8.8" // Yandex DNS

    /** hiddify-geo: prebuilt Russia GeoIP / GeoSite rule-sets. */
    private const val GEOIP_URL =
        "https://raw.githubusercontent.com/hiddify/hiddify-geo/rule-set/country/geoip-ru.srs"
    private const val GEOSITE_URL =
        "https://raw.githubusercontent.com/hiddify/hiddify-geo/rule-set/country/geosite-ru.srs"
    private const val REGION = "ru"

}

/** How Russian traffic is handled when split routing is on. */
enum class RoutingMode {
    /** Everything through the VPN except Russian traffic, which exits directly. */
    SMART,
    /** Everything through the VPN, Russian traffic included. */
    FULL;

    companion object {
        /**
         * Only the exact string "FULL" maps to FULL. Null, other case variants and unknown names
         * all become SMART.
         */
        fun fromPersisted(name: String?): RoutingMode =
            when (name) {
                "FULL" -> FULL
                // SMART and anything unknown → SMART.
                else -> SMART
            }
    }
}
