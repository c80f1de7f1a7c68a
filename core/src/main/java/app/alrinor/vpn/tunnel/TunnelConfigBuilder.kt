package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode

/**
 * Renders a standard WireGuard `.conf` from a [ConnectResponse] and the
 * device's private key.
 *
 * Field names are the PascalCase AmneziaWG keys:
 * - Obfuscation primitives: `Jc`, `Jmin`, `Jmax`, `S1`..`S4`, `H1`..`H4`,
 *   `I1`..`I5` (blank `I` fields are omitted).
 * - Obfuscation tuning (omitted when unset): `HeaderProtectionKey`,
 *   `ContentPaddingAddition`, `RekeyAfterTime`, `RekeyTimeout`,
 *   `RejectAfterTime`, `KeepaliveTimeout`, `MaxHandshakeAttempts`,
 *   `RandomTrailers` / `DisableCookies` (`on` when true).
 * - Header range values pass through verbatim; plain fixed headers are
 *   emitted as their number.
 *
 * Split tunnelling: an active per-app list becomes the
 * `ExcludedApplications` / `IncludedApplications` `[Interface]` keys.
 */
object TunnelConfigBuilder {

    /**
     * @param endpoint explicit `Endpoint` override; when null the endpoint
     *   from the AWG transport payload is used.
     */
    fun build(
        connect: ConnectResponse,
        privateKey: String,
        split: SplitTunnelConfig = SplitTunnelConfig.OFF,
        endpoint: String? = null,
    ): String {
        // Throws IllegalArgumentException before any text is built, so a response without the AWG
        // payload never yields a partial config.
        val awg = requireNotNull(connect.awg) { "Missing AWG transport payload." }
        val dns = connect.dns.joinToString(", ")
        val allowedIps = awg.allowedIps.joinToString(", ")

        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = ${awg.assignedIp}")
            // An empty DNS list joins to an empty string, so the DNS line is omitted rather than
            // written with no value.
            if (dns.isNotBlank()) appendLine("DNS = $dns")
            if (split.isActive) {
                val apps = split.packages.joinToString(", ")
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
            // A non-blank range string wins over the fixed number. For example, range " 100-200 "
            // gives "H1 = 100-200", and a blank range with h1 = 5 gives "H1 = 5".
            appendLine("H1 = ${header(awg.awgParams.h1Range, awg.awgParams.h1)}")
            appendLine("H2 = ${header(awg.awgParams.h2Range, awg.awgParams.h2)}")
            appendLine("H3 = ${header(awg.awgParams.h3Range, awg.awgParams.h3)}")
            appendLine("H4 = ${header(awg.awgParams.h4Range, awg.awgParams.h4)}")
            awg.awgParams.i1?.takeIf { it.isNotBlank() }?.let { appendLine("I1 = $it") }
            awg.awgParams.i2?.takeIf { it.isNotBlank() }?.let { appendLine("I2 = $it") }
            awg.awgParams.i3?.takeIf { it.isNotBlank() }?.let { appendLine("I3 = $it") }
            awg.awgParams.i4?.takeIf { it.isNotBlank() }?.let { appendLine("I4 = $it") }
            awg.awgParams.i5?.takeIf { it.isNotBlank() }?.let { appendLine("I5 = $it") }
            val p = awg.awgParams
            optional("HeaderProtectionKey", p.headerProtectionKey)
            optional("ContentPaddingAddition", p.contentPaddingAddition)
            optional("RekeyAfterTime", p.rekeyAfterTime)
            optional("RekeyTimeout", p.rekeyTimeout)
            optional("RejectAfterTime", p.rejectAfterTime)
            optional("KeepaliveTimeout", p.keepaliveTimeout)
            optional("MaxHandshakeAttempts", p.maxHandshakeAttempts)
            // Only an explicit true emits the flag. False and null both leave the key out.
            if (p.randomTrailers == true) appendLine("RandomTrailers = on")
            if (p.disableCookies == true) appendLine("DisableCookies = on")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${awg.serverPublicKey}")
            appendLine("Endpoint = ${endpoint ?: awg.endpoint}")
            appendLine("AllowedIPs = $allowedIps")
            appendLine("PersistentKeepalive = 25")
        }
    }

    /**
     * Rewrites only the first `Endpoint` inside the `[Peer]` block of an
     * already built config, leaving every other line untouched.
     */
    fun withEndpoint(configText: String, endpoint: String): String {
        var inPeer = false
        var replaced = false
        // lines() also splits on CRLF, so output always uses LF. A trailing newline survives
        // because lines() yields a final empty element.
        return configText.lines().joinToString("\n") { line ->
            val trimmed = line.trim()
            // Any section header resets the flag, so an Endpoint in [Interface] or a later section
            // is never matched.
            if (trimmed.startsWith("[")) inPeer = trimmed.equals("[Peer]", ignoreCase = true)
            // The replaced flag limits the rewrite to the first match. If there is no Endpoint
            // line, the text comes back unchanged and no line is added.
            if (!replaced && inPeer && keyOf(trimmed).equals("Endpoint", ignoreCase = true)) {
                replaced = true
                "Endpoint = $endpoint"
            } else {
                line
            }
        }
    }

    /** Current `Endpoint` inside the `[Peer]` block, or null when absent or empty. */
    fun endpointOf(configText: String): String? {
        var inPeer = false
        for (line in configText.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[")) inPeer = trimmed.equals("[Peer]", ignoreCase = true)
            if (inPeer && keyOf(trimmed).equals("Endpoint", ignoreCase = true)) {
                // Only the first '=' splits key from value, so "Endpoint =" returns null rather
                // than an empty string.
                return line.trim().substringAfter('=').trim().ifEmpty { null }
            }
        }
        return null
    }

    /**
     * Lines without '=' yield an empty key, so section headers and blank lines never match a key
     * name.
     */
    private fun keyOf(line: String): String = line.substringBefore('=', "").trim()

    private fun StringBuilder.optional(key: String, value: String?) {
        if (!value.isNullOrBlank()) appendLine("$key = ${value.trim()}")
    }

    private fun header(range: String?, value: Long): String =
        if (range.isNullOrBlank()) value.toString() else range.trim()
}
