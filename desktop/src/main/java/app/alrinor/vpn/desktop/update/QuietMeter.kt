package app.alrinor.vpn.desktop.update

/**
 * The "VPN idle / quiet" signal — measured as *continuous* quiet time, not restarted on every sample:
 * a single tick over [bytesPerMinute] clears the window, a null counter clears the window, and a counter
 * that falls backwards clears it too, since there is no useful delta across a reset.
 */
class QuietMeter(private val bytesPerMinute: Long = 64 * 1024) {
    private var lastBytes: Long? = null
    private var lastAt = 0L
    private var quietSince: Long? = null

    /** Feed one sample; returns the continuous quiet span in ms (0 = not quiet now). */
    fun sample(trafficBytes: Long?, now: Long): Long {
        val prev = lastBytes
        val elapsed = now - lastAt
        lastBytes = trafficBytes
        lastAt = now
        if (trafficBytes == null || prev == null || trafficBytes < prev || elapsed <= 0) {
            quietSince = null
            return 0
        }
        // Rate per minute: 32768 bytes over 30000 ms gives 65536, exactly the default limit, which
        // still counts as quiet.
        val quiet = (trafficBytes - prev) * 60_000 / elapsed <= bytesPerMinute
        // The window is backdated to the previous sample, so the first quiet tick already reports
        // the full elapsed span.
        quietSince = if (quiet) quietSince ?: (now - elapsed) else null
        return quietSince?.let { now - it } ?: 0
    }
}
