/*
 * Starts the Xray tunnel by passing the config text and split-tunnel settings to the Xray
 * controller.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig

internal fun MainViewModel.startXrayTunnel(
    config: String,
    split: SplitTunnelConfig,
) {
    dependencies.xrayTunnelController.start(config, split)
}
