/*
 * Captures a config string and split-tunnel settings, then hands both to
 * xrayTunnelController.start when invokeSuspend runs.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig

private class XrayStartSuspendLambda(
    private val viewModel: MainViewModel,
    private val config: String,
    private val split: SplitTunnelConfig
) {
    suspend fun invokeSuspend() {
        viewModel.dependencies.xrayTunnelController.start(config, split)
    }
}
