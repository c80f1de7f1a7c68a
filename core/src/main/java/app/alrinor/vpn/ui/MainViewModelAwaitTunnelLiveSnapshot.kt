/*
 * Reads live tunnel stats; unlike snapshotHandshakeStats, any exception from stats() reaches the
 * caller.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

internal fun snapshotLiveStats(controller: TunnelController): TunnelStats? {
    return controller.stats()
}
