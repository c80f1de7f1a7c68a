package app.alrinor.vpn.ui

/**
 * Stops both local tunnels without letting a thrown error escape. A failure of
 * the first stop is ignored; the outcome of the second is returned.
 */
internal fun MainViewModel.disconnectStopResult(): Result<Unit> {
    runCatching { dependencies.awgTunnelController.stop() }
    // Runs even when the first stop threw, so both tunnels get stopped.
    return runCatching { dependencies.xrayTunnelController.stop() }
}
