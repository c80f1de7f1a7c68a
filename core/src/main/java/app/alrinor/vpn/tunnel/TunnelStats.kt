package app.alrinor.vpn.tunnel

/** Live transport stats of the tunnel. */
data class TunnelStats(
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeEpochMillis: Long?,
    val isRunning: Boolean
)
