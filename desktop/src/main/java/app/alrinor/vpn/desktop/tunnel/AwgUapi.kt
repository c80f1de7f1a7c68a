/*
 * Turns a wg-quick style INI into a wireguard-go UAPI set block, along with the address, DNS, MTU
 * and peer key the caller needs, and builds small follow-up set blocks. fromWgQuick runs first,
 * and the peerPublicKeyHex in its AwgSetup is what endpointSet and handshakeSet take to address
 * the same peer later. errnoOf reads the reply to any of these blocks. The object keeps no state,
 * so calls may come in any order.
 */
package app.alrinor.vpn.desktop.tunnel

/**
 * Pure WireGuard/AmneziaWG protocol math: wg-quick INI → wireguard-go UAPI,
 * endpoint/handshake re-point blocks, errno parsing.
 */
object AwgUapi {
    // Used when the INI has no MTU or one outside 576..1500.
    const val DEFAULT_MTU = 1280

    /**
     * Each of these keys is copied into the UAPI under the same name, in this order, only when it
     * appears in [Interface], and its value passes through unchecked.
     */
    private val AWG_PARAM_KEYS = listOf(
        "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
        "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5",
    )

    // AmneziaWG 2.0 (protocol v3): wg-quick INI key → wireguard-go IPC key.
    // Forwarded as-is, like the core params, only when present.
    private val AWG3_RANGE_KEYS = listOf(
        "contentpaddingaddition" to "content_padding_addition",
        "rekeyaftertime" to "rekey_after_time",
        "rekeytimeout" to "rekey_timeout",
        "rejectaftertime" to "reject_after_time",
        "keepalivetimeout" to "keepalive_timeout",
        "maxhandshakeattempts" to "max_handshake_attempts",
    )

    /**
     * @throws IllegalArgumentException when PrivateKey, PublicKey or Endpoint is missing.
     */
    fun fromWgQuick(ini: String): AwgSetup {
        val iface = HashMap<String, String>()
        val peer = HashMap<String, String>()
        // This stays null until a section header is seen, so keys before the first header are
        // dropped. An unknown header such as [Foo] leaves the previous section active.
        var current: HashMap<String, String>? = null
        for (raw in ini.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            when {
                line.equals("[Interface]", ignoreCase = true) -> current = iface
                line.equals("[Peer]", ignoreCase = true) -> current = peer
                else -> {
                    val eq = line.indexOf('=')
                    if (eq > 0) {
                        // Keys are lowercased so that PrivateKey and privatekey match. A repeated
                        // key, including one from a second [Peer] section, overwrites the earlier
                        // value.
                        val key = line.substring(0, eq).trim().lowercase()
                        val value = line.substring(eq + 1).trim()
                        current?.put(key, value)
                    }
                }
            }
        }

        val privateKey = iface["privatekey"] ?: throw IllegalArgumentException("wg-quick INI missing [Interface] PrivateKey")
        val serverPublicKey = peer["publickey"] ?: throw IllegalArgumentException("wg-quick INI missing [Peer] PublicKey")
        val endpoint = peer["endpoint"] ?: throw IllegalArgumentException("wg-quick INI missing [Peer] Endpoint")
        val allowedIps = (peer["allowedips"] ?: "0.0.0.0/0")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val keepalive = peer["persistentkeepalive"] ?: "25"

        val ipc = buildString {
            append("set=1\n")
            append("private_key=").append(X25519KeyPair.base64ToHex(privateKey)).append('\n')
            for (k in AWG_PARAM_KEYS) {
                iface[k]?.let { append(k).append('=').append(it).append('\n') }
            }
            // AWG 2.0 ranges + keys — forwarded only when present and non-blank.
            for ((iniKey, uapiKey) in AWG3_RANGE_KEYS) {
                iface[iniKey]?.takeIf { it.isNotBlank() }?.let { append(uapiKey).append('=').append(it).append('\n') }
            }
            iface["headerprotectionkey"]?.takeIf { it.isNotBlank() }?.let {
                append("header_protection_key=").append(X25519KeyPair.base64ToHex(it)).append('\n')
            }
            iface["randomtrailers"]?.let { append("random_trailers=").append(uapiBool(it)).append('\n') }
            iface["disablecookies"]?.let { append("disable_cookies=").append(uapiBool(it)).append('\n') }
            // replace_peers drops any peer already configured before the single peer below is
            // added, so a repeated set leaves exactly one peer.
            append("replace_peers=true\n")
            append("public_key=").append(X25519KeyPair.base64ToHex(serverPublicKey)).append('\n')
            append("endpoint=").append(endpoint).append('\n')
            append("persistent_keepalive_interval=").append(keepalive).append('\n')
            append("replace_allowed_ips=true\n")
            for (ip in allowedIps) append("allowed_ip=").append(ip).append('\n')
            // The empty line ends the set operation in the UAPI protocol.
            append('\n')
        }

        val address = iface["address"] ?: ""
        val dns = (iface["dns"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // An MTU of "1420" is kept, while "9000", "abc" or a missing key all yield DEFAULT_MTU.
        val mtu = iface["mtu"]?.trim()?.toIntOrNull()?.takeIf { it in 576..1500 } ?: DEFAULT_MTU

        return AwgSetup(
            uapiSet = ipc,
            address = address,
            dnsServers = dns,
            endpointHostPort = endpoint,
            mtu = mtu,
            peerPublicKeyHex = X25519KeyPair.base64ToHex(serverPublicKey),
        )
    }

    /**
     * update_only makes wireguard-go ignore the block unless the peer already exists, so
     * re-pointing never creates a new peer.
     */
    fun endpointSet(peerPublicKeyHex: String, endpoint: String): String =
        "set=1\npublic_key=$peerPublicKeyHex\nupdate_only=true\nendpoint=$endpoint\n\n"

    fun handshakeSet(peerPublicKeyHex: String): String =
        "set=1\npublic_key=$peerPublicKeyHex\nupdate_only=true\ninitiate_handshake=true\n\n"

    /** Parse wireguard-go UAPI reply: last `errno=N` line. null = no errno line. */
    fun errnoOf(response: String): Int? {
        // Because the last line wins, "errno=0" after an earlier "errno=1" gives 0. A non-numeric
        // "errno=x" also gives null.
        val errLine = response.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.startsWith("errno=") }
            ?: return null
        return errLine.removePrefix("errno=").toIntOrNull()
    }

    /**
     * Case and surrounding spaces are ignored, so " Yes " gives "1", and any unlisted word such as
     * "no" or "2" gives "0".
     */
    private fun uapiBool(value: String): String =
        when (value.trim().lowercase()) {
            "1", "t", "on", "yes", "true" -> "1"
            else -> "0"
        }
}
