/*
 * Captures a config string and split-tunnel settings, then hands both to awgTunnelController.start
 * when invokeSuspend runs.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig

private class AwgStartSuspendLambda(
    private val viewModel: MainViewModel,
    private val config: String,
    private val split: SplitTunnelConfig
) {
    suspend fun invokeSuspend() {
        viewModel.dependencies.awgTunnelController.start(config, split)
    }
}
