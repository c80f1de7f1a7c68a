package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController

/** Reads the tunnel's received-byte counter, or null when no stats are available. */
class RxBytesReader internal constructor(private val controller: TunnelController) {
    /**
     * There is no runCatching here, so errors from stats() reach the caller.
     */
    suspend operator fun invoke(): Long? = controller.stats()?.rxBytes
}
