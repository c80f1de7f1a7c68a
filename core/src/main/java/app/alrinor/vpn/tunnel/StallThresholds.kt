package app.alrinor.vpn.tunnel

/**
 * Traffic floors that tell a silently dead tunnel from a healthy one.
 *
 * Every value is derived from the wire sizes of the messages the tunnel sends
 * and receives, so a healthy tunnel clears them without any user traffic.
 */
class StallThresholds(
    /** Bytes sent for one handshake initiation: concealment and junk packets, S1, trailer padding. */
    val initiationOutBytes: Long,
    /** Bytes of one response we send, including S2 and trailer padding. */
    val responseOutBytes: Long,
    /** One outgoing keepalive (32-byte header + S4 + content padding). */
    val keepaliveBytes: Long,
    /**
     * One incoming keepalive as the stats count it: the 32-byte header plus the
     * padding. S4 is not part of it.
     */
    val keepaliveInCountedBytes: Long,
    /** Keepalive interval, in ms. */
    val keepaliveTimeoutMillis: Long = KEEPALIVE_TIMEOUT_MS,
    /** Rekey timeout, in ms. */
    val rekeyTimeoutMillis: Long = REKEY_TIMEOUT_MS,
) {
    /**
     * The outbound floor for [windowMillis] of proof of life: the fixed base
     * term plus one keepalive per keepalive interval the window spans.
     */
    fun txFloor(windowMillis: Long): Long = base(windowMillis) + keepaliveSlots(windowMillis) * keepaliveBytes

    /** The inbound floor for [windowMillis] of proof of life; same rationale as [txFloor]. */
    fun rxFloor(windowMillis: Long): Long = base(windowMillis) + keepaliveSlots(windowMillis) * keepaliveInCountedBytes

    /** Both counters grew by at least these amounts across one fresh handshake. */
    val handshakeTxBytes: Long get() = minOf(initiationOutBytes + keepaliveBytes, responseOutBytes)
    /**
     * Either side may start the handshake: as initiator we receive one response, and as responder
     * one initiation plus a keepalive, so the smaller of the two is guaranteed either way.
     */
    val handshakeRxBytes: Long get() = minOf(RESPONSE_BYTES, INITIATION_BYTES + keepaliveInCountedBytes)

    /** Fixed part of the floor: [BASE_BYTES] per [BASE_WINDOW_MS], scaled to the window. */
    private fun base(windowMillis: Long): Long = BASE_BYTES * windowMillis / BASE_WINDOW_MS

    /** The keepalive intervals the window spans, at least one. */
    private fun keepaliveSlots(windowMillis: Long): Long =
        maxOf(1L, ceilDiv(windowMillis, keepaliveTimeoutMillis))

    override fun toString(): String =
        "StallThresholds(initiationOut=$initiationOutBytes, responseOut=$responseOutBytes, " +
            "keepalive=$keepaliveBytes, keepaliveInCounted=$keepaliveInCountedBytes, " +
            "keepaliveTimeout=${keepaliveTimeoutMillis}ms, rekeyTimeout=${rekeyTimeoutMillis}ms)"

    companion object {
        /** Default keepalive interval, in ms. */
        const val KEEPALIVE_TIMEOUT_MS = 10_000L

        /** Default rekey timeout, in ms, used when a config does not say otherwise. */
        const val REKEY_TIMEOUT_MS = 5_000L

        /** The fixed floor term: [BASE_BYTES] for every [BASE_WINDOW_MS] of window. */
        const val BASE_BYTES = 256L
        /**
         * Together with BASE_BYTES this is 256 bytes per 4.5 s.
         */
        const val BASE_WINDOW_MS = 4_500L

        // Wire sizes of the handshake initiation, response and keepalive messages.
        private const val INITIATION_BYTES = 148L
        private const val RESPONSE_BYTES = 92L
        private const val KEEPALIVE_BYTES = 32L

        // MTU assumed when the config sets none or an invalid one.
        private const val DEFAULT_MTU = 1280L

        // Lower bound for the largest content a packet may carry.
        private const val PEER_MTU = 1420L

        /**
         * Builds the thresholds from an AmneziaWG config text.
         *
         * Keys are matched case-insensitively and the first occurrence of a key
         * wins; comments and section headers are skipped. Missing or invalid
         * numbers count as 0, and unknown keys change nothing.
         */
        fun fromAwgConfig(configText: String?): StallThresholds {
            val values = HashMap<String, String>()
            configText?.lineSequence()?.forEach { raw ->
                val line = raw.trim()
                // Lines starting with '#' or '[' are skipped, so comments and section headers
                // never add keys.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) return@forEach
                val eq = line.indexOf('=')
                // A line with no '=' or with an empty key is ignored.
                if (eq <= 0) return@forEach
                val key = line.substring(0, eq).trim().lowercase()
                if (key !in values) values[key] = line.substring(eq + 1).trim()  // first wins
            }

            // The concealment specs i1 through i5 are summed; a missing spec adds 0.
            val junk = (1..5).sumOf { concealmentPacketBytes(values["i$it"]) }
            val s1 = number(values, "s1")
            val s2 = number(values, "s2")
            val s4 = number(values, "s4")
            // A non-numeric, zero or negative MTU falls back to 1280.
            val mtu = values["mtu"]?.toLongOrNull()?.takeIf { it > 0 } ?: DEFAULT_MTU

            // Largest content a packet can carry, and the UDP window that random
            // trailers pad up to.
            val maxContent = maxOf(mtu, PEER_MTU)
            // For example, with s4 = 0 and MTU 1280, maxContent is 1420 and the window is 32 +
            // 1420 = 1452.
            val readBuffer = s4 + KEEPALIVE_BYTES + maxContent
            val randomTrailers = isOn(values["randomtrailers"])
            // A range whose upper bound is 0 counts as no content padding.
            val contentPadding = range(values["contentpaddingaddition"])?.takeIf { it.second > 0 }
            val keepalivePad = when {
                // configured content padding appends at most its upper bound
                contentPadding != null -> minOf(contentPadding.second, maxContent)
                // random trailers pad the keepalive up to the whole window
                randomTrailers -> (readBuffer - (s4 + KEEPALIVE_BYTES)).coerceAtLeast(0)
                else -> 0L
            }

            // With random trailers, each handshake packet is padded up to the window.
            fun trailer(packet: Long) = if (randomTrailers) (readBuffer - packet).coerceAtLeast(0) else 0L

            // The first entry is never null, so min() always has a value; for example, keepalive
            // default 10 s with persistentkeepalive = 25 gives 10000 ms.
            val keepaliveTimeout = listOf(
                range(values["keepalivetimeout"])?.takeIf { it.first > 0 }?.let { it.first * 1000 } ?: KEEPALIVE_TIMEOUT_MS,
                range(values["persistentkeepalive"])?.takeIf { it.first > 0 }?.let { it.first * 1000 },
            ).filterNotNull().min()

            // Counts jc junk packets at jmin bytes each.
            val initOut = junk +
                number(values, "jc") * number(values, "jmin") +
                (INITIATION_BYTES + s1) + trailer(INITIATION_BYTES + s1)
            val respOut = (RESPONSE_BYTES + s2) + trailer(RESPONSE_BYTES + s2)
            val keepaliveOut = KEEPALIVE_BYTES + s4 + keepalivePad
            // Unlike keepaliveOut, this leaves out s4, because the stats do not count it for
            // incoming keepalives.
            val keepaliveIn = KEEPALIVE_BYTES + keepalivePad

            return StallThresholds(
                initiationOutBytes = initOut,
                responseOutBytes = respOut,
                keepaliveBytes = keepaliveOut,
                keepaliveInCountedBytes = keepaliveIn,
                keepaliveTimeoutMillis = keepaliveTimeout,
                rekeyTimeoutMillis = range(values["rekeytimeout"])?.takeIf { it.first > 0 }?.let { it.first * 1000 } ?: REKEY_TIMEOUT_MS,
            )
        }

        /** Parses `lo` or `lo-hi` into a non-negative, ordered pair; null when malformed. */
        private fun range(value: String?): Pair<Long, Long>? {
            if (value.isNullOrBlank()) return null
            val parts = value.trim().split('-')
            val lo = parts[0].trim().toLongOrNull() ?: return null
            // For example, "5" gives (5, 5) and "3-7" gives (3, 7); "-3", "7-3" and "1-2-3" give
            // null.
            val hi = if (parts.size == 2) parts[1].trim().toLongOrNull() ?: return null else lo
            return if (parts.size <= 2 && 0 <= lo && lo <= hi) lo to hi else null
        }

        /**
         * Accepts on, 1, true, t or yes, in any case; anything else, including null, is off.
         */
        private fun isOn(value: String?): Boolean =
            value?.trim()?.lowercase() in setOf("on", "1", "true", "t", "yes")

        /**
         * Bytes of an `i1`..`i5` packet spec: `<b hex>` literal bytes, `<t>` a
         * 4-byte timestamp, `<r N>`/`<dz N>`/`<rc N>`/`<rd N>` N bytes; odd-length
         * hex and any other tag count nothing. Parsing stops at an unclosed tag.
         */
        internal fun concealmentPacketBytes(spec: String?): Long {
            if (spec.isNullOrBlank()) return 0
            var total = 0L
            var rest: String = spec
            while (true) {
                val open = rest.indexOf('<')
                if (open < 0) break
                val close = rest.indexOf('>', open)
                if (close < 0) break
                // The tag is split on whitespace, so "<>" yields an empty name and counts 0.
                val tag = rest.substring(open + 1, close).trim().split(Regex("\\s+"))
                val argument = tag.getOrNull(1)
                // For example, "<b 0xabcd><t><r 10>" gives 2 + 4 + 10 = 16.
                total += when (tag[0]) {
                    "b" -> argument?.removePrefix("0x")
                        ?.takeIf { it.length % 2 == 0 }?.length?.div(2)?.toLong() ?: 0L
                    "t" -> 4L
                    "r", "dz", "rc", "rd" -> argument?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
                    else -> 0L
                }
                // Text outside tags is skipped and adds nothing.
                rest = rest.substring(close + 1)
            }
            return total
        }

        /** Ceiling division for non-negative longs. */
        private fun ceilDiv(value: Long, divisor: Long): Long = (value + divisor - 1) / divisor

        /**
         * A missing or non-numeric value counts as 0, and a negative one is clamped to 0.
         */
        private fun number(values: HashMap<String, String>, key: String): Long =
            values[key]?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
    }
}
