package app.alrinor.vpn.ui

/**
 * Reports whether the tunnel currently has egress. Used by
 * [MainViewModel.onReconnectSignal].
 */
suspend fun MainViewModel.reconnectEgressCheck(): Boolean =
    dependencies.egressProbe.hasEgress()
