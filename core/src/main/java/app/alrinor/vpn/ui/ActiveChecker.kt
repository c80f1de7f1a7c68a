package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController

/**
 * Whether the tunnel is still up.
 * Fails open: an error while reading the state counts as still up.
 */
class ActiveChecker internal constructor(private val controller: TunnelController) {
    /**
     * A failed read is reported as true, never as the tunnel being down.
     */
    suspend operator fun invoke(): Boolean =
        runCatching { controller.isActive() }.getOrDefault(true)
}
