package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.TunnelStats

internal object AwgStats {
    /**
     * Parse a UAPI `get` response into [TunnelStats]. For a key that appears
     * more than once, the last parseable value wins.
     */
    fun parse(response: String): TunnelStats {
        // Missing keys keep these zeros; an empty response gives zero bytes and no handshake.
        var rx = 0L
        var tx = 0L
        var handshakeSec = 0L
        for (line in response.lineSequence()) {
            val eq = line.indexOf('=')
            // Skips lines without '=' and lines whose key would be empty.
            if (eq <= 0) continue
            val key = line.substring(0, eq)
            val value = line.substring(eq + 1)
            when (key) {
                "rx_bytes" -> rx = value.toLongOrNull() ?: rx
                "tx_bytes" -> tx = value.toLongOrNull() ?: tx
                "last_handshake_time_sec" -> handshakeSec = value.toLongOrNull() ?: handshakeSec
            }
        }
        // A handshake time of 0 means none yet; 12 s becomes 12000 ms.
        return TunnelStats(
            rxBytes = rx,
            txBytes = tx,
            lastHandshakeEpochMillis = if (handshakeSec > 0) handshakeSec * 1_000 else null,
            isRunning = true,
        )
    }
}
