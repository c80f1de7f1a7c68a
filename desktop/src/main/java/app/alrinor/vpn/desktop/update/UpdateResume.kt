package app.alrinor.vpn.desktop.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The update hand-off record: the UI sessions to re-open, whether the VPN was connected, the
 * version codes before and after the update, and when the record was written.
 */
@Serializable
data class UpdateResume(
    val uiSessions: List<Int> = emptyList(),
    val wasConnected: Boolean = false,
    val fromVersionCode: Int = 0,
    val toVersionCode: Int = 0,
    val writtenAtMs: Long = 0,
) {
    companion object {
        /** A record older than two hours is dropped. */
        const val MAX_AGE_MS: Long = 2 * 60 * 60 * 1000L

        /**
         * Decode a persisted record: drop malformed JSON, a record older than [MAX_AGE_MS], and
         * one stamped more than five minutes in the future. Sessions outside 1..65535 and
         * duplicates are removed.
         */
        fun parse(
            text: String,
            now: Long,
            json: Json = UPDATE_JSON,
        ): UpdateResume? {
            // Any decode failure yields null, so a corrupt or partial file counts as no record.
            val resume = runCatching { json.decodeFromString<UpdateResume>(text) }.getOrNull() ?: return null
            // Allows five minutes of clock skew: with now = 1,000,000 ms, writtenAtMs up to
            // 1,300,000 is kept.
            if (resume.writtenAtMs > now + 5 * 60 * 1000L) return null
            // A record exactly 7,200,000 ms old is still kept; only a strictly older one is
            // dropped.
            if (now - resume.writtenAtMs > MAX_AGE_MS) return null
            // distinct keeps the first occurrence of each session, in its original order.
            return resume.copy(
                uiSessions = resume.uiSessions.filter { it in 1..65535 }.distinct(),
            )
        }
    }
}
