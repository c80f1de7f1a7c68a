package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode

/**
 * Build a single-outbound sing-box [VLESS + XTLS Reality] JSON config from a /connect response.
 *
 * One proxy outbound (`proxy`), one `direct` outbound and a `dns-out` outbound; sniff +
 * destination override on the tun inbound.
 *
 * Inputs taken from the connect payload:
 *   - server_name, uuid, public_key and short_id from `connect.xray`.
 *   - flow and transport block from the chosen [XrayTransportChoice].
 *   - fingerprint from `connect.xray.fingerprint`, "chrome" when blank.
 *   - the first entry of `connect.dns` is the remote DNS server, "1.1.1.1" when missing.
 */
object SingBoxConfigBuilder {

    private const val REGION = "ru"
    private const val DIRECT_DNS = "tcp://77.88.8.8"

    /**
     * The subset of the direct layer that sing-box can consume: IP CIDRs that
     * [LocalNetworkRoutes.parse] accepts and clean domain strings. Rejected entries are
     * counted in [droppedIps] / [droppedDomains] so one bad row does not break the config.
     */
    data class RuLayer(
        val ipCidrs: List<String>,
        val domains: RussiaDomains,
        val droppedIps: Int,
        val droppedDomains: Int,
    ) {
        val isEmpty: Boolean get() = ipCidrs.isEmpty() && domains.isEmpty
        val hasLosses: Boolean get() = droppedIps > 0 || droppedDomains > 0
    }

    fun ruLayer(directIps: List<String>, directDomains: RussiaDomains): RuLayer {
        // Entries LocalNetworkRoutes.parse rejects are dropped here and only counted. For example,
        // 5 IPs with 2 rejected gives droppedIps = 2.
        val cleanIps = directIps.filter { LocalNetworkRoutes.parse(it) != null }
        val cleanExact = directDomains.exact.mapNotNull { cleanDomain(it) }
        val cleanSuffixes = directDomains.suffixes.mapNotNull { cleanDomain(it) }
        return RuLayer(
            ipCidrs = cleanIps,
            domains = if (cleanExact.isEmpty() && cleanSuffixes.isEmpty()) RussiaDomains.EMPTY
                      else RussiaDomains(exact = cleanExact, suffixes = cleanSuffixes),
            droppedIps = directIps.size - cleanIps.size,
            droppedDomains = (directDomains.exact.size - cleanExact.size) +
                             (directDomains.suffixes.size - cleanSuffixes.size),
        )
    }

    /** A valid sing-box domain match string: lowercase, no whitespace/quote/control chars. */
    private fun cleanDomain(raw: String): String? {
        val d = raw.trim().lowercase()
        // An empty name or a lone dot is rejected.
        if (d.isEmpty() || d == ".") return null
        // Names holding quotes, backslashes, whitespace or control characters are rejected rather
        // than escaped.
        if (d.any { it == '"' || it == '\\' || it.isWhitespace() || it.code < 0x20 }) return null
        return d
    }

    /**
     * Build the sing-box config. Routing by [routingMode]:
     *
     *  - FULL  : local-network excludes, process split and bypass domains go direct;
     *            everything else → proxy.
     *  - SMART : additionally `.ru`, the cleaned [directDomains] and [directIps] go direct,
     *            and matching names resolve through the direct DNS server.
     *
     * [processSplit]: per-package routing → a process_name rule before the bypass domains:
     *   - EXCLUDE: [packages] go DIRECT, everything else → proxy.
     *   - INCLUDE: everything EXCEPT [packages] goes DIRECT.
     *   - inactive split or empty package list: no rule.
     *
     * [bypassDomains] go direct both for DNS resolution and routing.
     */
    fun build(
        connect: ConnectResponse,
        routingMode: RoutingMode = RoutingMode.FULL,
        directIps: List<String> = emptyList(),
        tunAddress: String = "172.19.0.1/30",
        tunMtu: Int = 9000,
        bypassDomains: Set<String> = emptySet(),
        processSplit: SplitTunnelConfig = SplitTunnelConfig.OFF,
        directDomains: RussiaDomains = RussiaDomains.EMPTY,
        transport: XrayTransportChoice? = null,
        localNetwork: LocalNetworkPlan = LocalNetworkPlan.UNCHANGED,
    ): String {
        val x = connect.xray
            ?: throw IllegalArgumentException("Missing XRay transport payload.")
        // An explicit transport wins; otherwise the payload's preferred one.
        val tr = transport ?: XrayTransportChoice.preferredOf(x)
        // A malformed endpoint throws here, so no config is built for it.
        val (host, portStr) = parseEndpoint(tr.endpoint)
        // Flow and transport block are per-transport policy of the chosen XrayTransportChoice.
        val flow = tr.flow
        // This block is spliced verbatim after the comma of packet_encoding, so it must be empty
        // or end with its own comma before "tls".
        val transportBlock = tr.singBoxTransportBlock()

        // Only the first DNS entry is used. An empty list or a blank first entry falls back to
        // 1.1.1.1.
        val dnsServer = connect.dns.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
            ?: "1.1.1.1"
        // Fall back to chrome only when the payload has no fingerprint.
        val fingerprint = x.fingerprint.ifBlank { "chrome" }

        val smartMode = routingMode == RoutingMode.SMART

        // Bypass-domain prep: trim, lowercase, drop empties, dedupe. Each domain is later
        // emitted both bare and with a leading dot (see toSuffixArray).
        val bypass = bypassDomains.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        // This must cover every case where dnsRulesList points at dns-direct. Otherwise a DNS rule
        // names a server tag that was never emitted.
        val needsDirectDns = smartMode || bypass.isNotEmpty()

        val smartCfg = if (smartMode) ruLayer(directIps, directDomains) else null
        val smartIps = smartCfg?.ipCidrs ?: emptyList()
        // smartRouteFields is non-null exactly when this is non-null, which the !! below relies
        // on.
        val smartDomains = smartCfg?.domains?.takeIf { !it.isEmpty }
        // sing-box route-rule FIELD SET for the smart domains (no outbound / no leading comma —
        // callers append `[, ] { $this, outbound }`). Null = no smart domain rule.
        val smartRouteFields: String? = smartDomains?.let { d ->
            buildString {
                if (d.exact.isNotEmpty()) append("\"domain\": ${toJsonArray(d.exact)}")
                // The separator is written only when both arrays are present, so the field set
                // never has a dangling comma.
                if (d.exact.isNotEmpty() && d.suffixes.isNotEmpty()) append(", ")
                if (d.suffixes.isNotEmpty()) append("\"domain_suffix\": ${toJsonArray(d.suffixes)}")
            }
        }

        // Per-process split → a sing-box route rule on the process_name matcher. An active
        // split whose package list is empty yields no rule.
        val activeSplit = processSplit.takeIf { it.isActive }
        val processRuleJson: String? = activeSplit?.let { split ->
            val pkgs = split.packages.map { it.trim() }.filter { it.isNotEmpty() }
            // Any mode other than EXCLUDE or INCLUDE yields no rule.
            if (pkgs.isEmpty()) null else when (split.mode) {
                SplitTunnelMode.EXCLUDE ->
                    """{ "process_name": ${toJsonArray(pkgs)}, "outbound": "direct" }"""
                // The invert flag sends every process not in the list direct, so only the listed
                // apps use the proxy.
                SplitTunnelMode.INCLUDE ->
                    """{ "invert": true, "process_name": ${toJsonArray(pkgs)}, "outbound": "direct" }"""
                else -> null
            }
        }

        // DNS block — only emit the direct server when something is routed direct.
        val dnsServersBlock = buildString {
            // The remote resolver detours through the proxy, so unmatched lookups travel inside
            // the tunnel.
            append("{ \"tag\": \"dns-remote\", \"address\": \"tcp://${jsonEscape(dnsServer)}\", \"detour\": \"proxy\" }")
            if (needsDirectDns) {
                append(",\n                  { \"tag\": \"dns-direct\", \"address\": \"$DIRECT_DNS\", \"detour\": \"direct\" }")
            }
        }
        // dns.rules — only the direct routes (default for anything not matched is dns-remote).
        val dnsRulesList = buildList {
            if (bypass.isNotEmpty()) {
                add("{ \"domain_suffix\": ${toSuffixArray(bypass)}, \"server\": \"dns-direct\" }")
            }
            if (smartMode) {
                add("{ \"domain_suffix\": [\".ru\"], \"server\": \"dns-direct\" }")
                if (smartDomains != null) add("{ ${smartRouteFields!!}, \"server\": \"dns-direct\" }")
            }
        }
        // The trailing comma is needed because the block sits before "final". The empty string
        // keeps the JSON valid when there are no rules.
        val dnsRulesBlock = if (dnsRulesList.isEmpty()) "" else """
                "rules": [
                  ${dnsRulesList.joinToString(",\n                  ")}
                ],"""

        // Local-network plan: excluded ranges are kept out of the tun; captured ranges are
        // routed into it alongside the default route.
        val localExcludes = localNetwork.exclude.map { it.toString() }
        val localCaptures = localNetwork.capture.map { it.toString() }
        val tunRouteBlock = when {
            localExcludes.isNotEmpty() -> "\n                  \"route_exclude_address\": ${toJsonArray(localExcludes)},"
            localCaptures.isNotEmpty() -> "\n                  \"route_address\": ${toJsonArray(listOf("0.0.0.0/0") + localCaptures)},"
            else -> ""
        }

        // Build route.rules text. `final`/`auto_detect` stay top-level; rules fill this block.
        val routeRules = buildString {
            // The DNS protocol match comes first so queries are handed to dns-out before any
            // direct rule can send them out unresolved. Route rules are matched in order, so every
            // later position sets priority.
            append("{ \"protocol\": \"dns\", \"outbound\": \"dns-out\" }")
            // Excluded local-network ranges go DIRECT before any other match.
            if (localExcludes.isNotEmpty()) {
                append(",\n                  { \"ip_cidr\": ${toJsonArray(localExcludes)}, \"outbound\": \"direct\" }")
            }
            // Process split next — per-app beats domain matching.
            if (processRuleJson != null) append(",\n                  $processRuleJson")
            // Bypass domains after the process split.
            if (bypass.isNotEmpty()) {
                append(",\n                  { \"domain_suffix\": ${toSuffixArray(bypass)}, \"outbound\": \"direct\" }")
            }
            if (smartMode) {
                // Bare `.ru` suffix rule, then the explicit domain list and ip_cidr rules.
                append(",\n                  { \"domain_suffix\": [\".ru\"], \"outbound\": \"direct\" }")
                if (smartDomains != null) {
                    append(",\n                  { ${smartRouteFields!!}, \"outbound\": \"direct\" }")
                }
                if (smartIps.isNotEmpty()) {
                    append(",\n                  { \"ip_cidr\": ${toJsonArray(smartIps)}, \"outbound\": \"direct\" }")
                }
            }
        }

        return """
            {
              "log": { "level": "warning" },
              "dns": {
                "servers": [
                  $dnsServersBlock
                ],$dnsRulesBlock
                "final": "dns-remote",
                "strategy": "ipv4_only"
              },
              "inbounds": [
                {
                  "type": "tun",
                  "tag": "tun-in",
                  "address": ["${jsonEscape(tunAddress)}"],
                  "mtu": $tunMtu,$tunRouteBlock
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
                  "server": "${jsonEscape(host)}",
                  "server_port": $portStr,
                  "uuid": "${jsonEscape(x.uuid)}",
                  "flow": "${jsonEscape(flow)}",
                  "packet_encoding": "xudp",$transportBlock
                  "tls": {
                    "enabled": true,
                    "server_name": "${jsonEscape(x.serverName)}",
                    "utls": { "enabled": true, "fingerprint": "${jsonEscape(fingerprint)}" },
                    "reality": {
                      "enabled": true,
                      "public_key": "${jsonEscape(x.publicKey)}",
                      "short_id": "${jsonEscape(x.shortId)}"
                    }
                  }
                },
                { "type": "direct", "tag": "direct" },
                { "type": "dns", "tag": "dns-out" }
              ],
              "route": {
                "rules": [
                  $routeRules
                ],
                "final": "proxy",
                "auto_detect_interface": true
              }
            }
        """.trimIndent()
    }

    /** Parse `ip:port` or `[v6]:port` strings into host and port. */
    private fun parseEndpoint(raw: String): Pair<String, Int> {
        // IPv6 hosts contain colons, so they must be bracketed to separate the port, for example
        // "[2001:db8::1]:443" gives host "2001:db8::1" and port 443.
        if (raw.startsWith("[")) {
            // [ipv6]:port
            val close = raw.indexOf(']')
            // This guarantees a ':' right after ']'. An empty port such as "[::1]:" still passes
            // and fails in toInt.
            require(close > 0 && close + 2 <= raw.length && raw[close + 1] == ':') { "Invalid endpoint: $raw" }
            val host = raw.substring(1, close)
            val port = raw.substring(close + 2).toInt()
            return host to port
        }
        // The last colon splits host from port, for example "example.com:443" gives "example.com"
        // and 443.
        val sep = raw.lastIndexOf(':')
        // This requires a non-empty host before the colon and at least one character after it.
        require(sep in 1 until raw.lastIndex) { "Invalid endpoint: $raw" }
        val host = raw.substring(0, sep)
        val port = raw.substring(sep + 1).toInt()
        return host to port
    }

    /** Render the strings as a JSON array of quoted values. */
    private fun toJsonArray(list: List<String>): String =
        list.joinToString(prefix = "[", postfix = "]") { "\"${jsonEscape(it)}\"" }

    /** Escape a value for use inside a JSON string literal. */
    private fun jsonEscape(s: String): String = buildString {
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c.code < 0x20 -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> append(c)
            }
        }
    }

    /** Each domain both bare and with a leading dot, deduplicated, as a JSON array. */
    private fun toSuffixArray(list: List<String>): String =
        toJsonArray(list.flatMap { listOf(it, ".$it") }.distinct())
}
