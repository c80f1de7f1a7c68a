package app.alrinor.vpn.ui

private class SignedInTunnelStop(
    private val viewModel: MainViewModel,
) {
    // Both tunnels are always stopped; only the Xray outcome is reported.
    suspend operator fun invoke(): Result<Unit> {
        // Any failure here is discarded so the Xray stop still runs.
        runCatching { viewModel.dependencies.awgTunnelController.stop() }
        return runCatching { viewModel.dependencies.xrayTunnelController.stop() }
    }
}
