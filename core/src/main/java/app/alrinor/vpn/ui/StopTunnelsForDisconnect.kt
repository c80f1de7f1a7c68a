package app.alrinor.vpn.ui

/**
 * Stops both local tunnels. A failure stopping the first does not prevent the
 * second from being stopped; only the result of the xray stop is returned.
 */
internal suspend fun MainViewModel.stopTunnelsForDisconnect(): Result<Unit> {
    // The awg stop result is dropped, so the xray stop always runs.
    runCatching { dependencies.awgTunnelController.stop() }
    return runCatching { dependencies.xrayTunnelController.stop() }
}
