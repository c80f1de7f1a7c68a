package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * Reads a single tunnel-stats sample, swallowing errors to null.
 */
class FirstStatsReader internal constructor(private val controller: TunnelController) {
    /**
     * Null means either no stats or a failed read; callers cannot tell which.
     */
    suspend operator fun invoke(): TunnelStats? =
        runCatching { controller.stats() }.getOrNull()
}
