/*
 * Reads a TunnelStats snapshot from whichever TunnelController it is given, suspending until
 * stats() returns.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

private class TunnelStatsSnapshotSuspendLambda(
    private val controller: TunnelController
) {
    suspend fun invokeSuspend(): TunnelStats {
        return controller.stats()
    }
}
