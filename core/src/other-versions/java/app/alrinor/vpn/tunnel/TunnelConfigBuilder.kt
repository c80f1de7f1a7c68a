/*
 * Turns a ConnectResponse and the client's private key into config text with an [Interface]
 * section and a [Peer] section. The interface section gets the key, address, optional DNS,
 * split-tunnel app list and AWG parameters, and the peer section gets the server key, endpoint and
 * allowed IPs.
 */
package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode

/** Renders the server AmneziaWG profile into wg-quick config text. */
object TunnelConfigBuilder {
    fun build(
        connect: ConnectResponse,
        privateKey: String,
        split: SplitTunnelConfig = SplitTunnelConfig.OFF
    ): String {
        // Throws IllegalArgumentException when the response has no awg payload, so partial config
        // text is never returned.
        val awg = requireNotNull(connect.awg) { "Missing AWG transport payload." }
        val dns = connect.dns.joinToString(", ")
        val allowedIps = awg.allowedIps.joinToString(", ")

        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = ${awg.assignedIp}")
            // An empty DNS list joins to an empty string, so the DNS line is omitted rather than
            // written blank.
            if (dns.isNotBlank()) appendLine("DNS = $dns")
            // Scope the tunnel to/away from the chosen apps.
            if (split.isActive) {
                val apps = split.packages.joinToString(", ")
                // Reached only when split is active; EXCLUDE with packages a and b writes
                // "ExcludedApplications = a, b", and OFF writes nothing.
                when (split.mode) {
                    SplitTunnelMode.EXCLUDE -> appendLine("ExcludedApplications = $apps")
                    SplitTunnelMode.INCLUDE -> appendLine("IncludedApplications = $apps")
                    SplitTunnelMode.OFF -> Unit
                }
            }
            appendLine("Jc = ${awg.awgParams.jc}")
            appendLine("Jmin = ${awg.awgParams.jmin}")
            appendLine("Jmax = ${awg.awgParams.jmax}")
            appendLine("S1 = ${awg.awgParams.s1}")
            appendLine("S2 = ${awg.awgParams.s2}")
            appendLine("S3 = ${awg.awgParams.s3}")
            appendLine("S4 = ${awg.awgParams.s4}")
            appendLine("H1 = ${awg.awgParams.h1}")
            appendLine("H2 = ${awg.awgParams.h2}")
            appendLine("H3 = ${awg.awgParams.h3}")
            appendLine("H4 = ${awg.awgParams.h4}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${awg.serverPublicKey}")
            appendLine("Endpoint = ${awg.endpoint}")
            appendLine("AllowedIPs = $allowedIps")
            appendLine("PersistentKeepalive = 25")
        }
    }
}
