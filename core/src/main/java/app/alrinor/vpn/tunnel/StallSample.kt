/*
 * One timed reading of rx/tx byte counters and optional last handshake.
 */
package app.alrinor.vpn.tunnel

data class StallSample(
    val monotonicMillis: Long,
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeMillis: Long?,
)
