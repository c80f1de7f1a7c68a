package app.alrinor.vpn.desktop.tunnel

/**
 * Parses the IPv4 addresses, with their interface and prefix length, out of `ifconfig -a` output.
 */
internal object MacIfconfig {

    data class Address(val iface: String, val address: String, val prefixLength: Int)

    /**
     * All IPv4 addresses with their interface and prefix length, in the order `ifconfig` prints them.
     * An address without a readable netmask counts as a /32.
     */
    fun parse(raw: String): List<Address> {
        val out = ArrayList<Address>()
        var iface = ""
        for (line in raw.lineSequence()) {
            if (line.isEmpty()) continue
            if (!line.first().isWhitespace()) {
                // `en0: flags=8863<UP,...> mtu 1500` — the device prefix, and only the prefix.
                iface = line.substringBefore(':', "").trim()
                    .takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() } } ?: ""
                continue
            }
            // Indented lines before any device header, or under a header that did not parse, are
            // skipped.
            if (iface.isEmpty()) continue
            val tokens = line.trim().split(WHITESPACE)
            // macOS line shape: `inet A -> B netmask 0x… broadcast …`; a plain host may drop the `->`.
            // The address is field 1 and the netmask its successor wherever the `->` falls.
            if (tokens.size < 2 || tokens[0] != "inet" || toIpv4(tokens[1]) == null) continue
            val mask = tokens.indexOf("netmask").let { if (it >= 0) tokens.getOrNull(it + 1) else null }
            out += Address(iface, tokens[1], maskToPrefixLength(mask) ?: 32)
        }
        return out
    }

    /**
     * `0xffff0000` or `255.255.0.0` → 16. A mask whose bits are not one run of ones, or that does
     * not fit in 32 bits, gives null.
     */
    fun maskToPrefixLength(token: String?): Int? {
        val t = token?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val bits = if (t.startsWith("0x")) t.drop(2).toLongOrNull(16) ?: return null
        else toIpv4(t) ?: return null
        // A hex mask can exceed 32 bits, for example 0x1ffffffff, and then gives null.
        if (bits !in 0..0xFFFFFFFFL) return null
        var prefix = 0
        var seenZero = false
        // Scans from the top bit down: 0xfffffff0 gives 28, while 0xff00ff00 finds a one after a
        // zero and gives null.
        for (index in 31 downTo 0) {
            if ((bits shr index) and 1L == 1L) {
                if (seenZero) return null
                prefix++
            } else {
                seenZero = true
            }
        }
        return prefix
    }

    private val WHITESPACE = "\\s+".toRegex()
}
