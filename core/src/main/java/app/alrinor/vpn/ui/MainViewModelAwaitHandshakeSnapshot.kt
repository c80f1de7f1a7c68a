package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * Callers must handle null; stats() failures never escape this function.
 */
internal fun snapshotHandshakeStats(controller: TunnelController): TunnelStats? {
    // A failed stats poll yields no sample instead of an error.
    return runCatching { controller.stats() }.getOrNull()
}
