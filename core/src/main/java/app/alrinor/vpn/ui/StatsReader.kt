package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * Samples the tunnel stats once per call. Reads defensively: any error becomes null
 * instead of being thrown to the caller.
 */
class StatsReader internal constructor(private val controller: TunnelController) {
    /**
     * Each call takes a fresh sample; null covers both a thrown error and no stats.
     */
    suspend operator fun invoke(): TunnelStats? =
        runCatching { controller.stats() }.getOrNull()
}
