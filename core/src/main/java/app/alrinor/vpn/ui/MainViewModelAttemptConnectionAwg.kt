/*
 * Starts the AWG tunnel by passing the config text and split-tunnel settings to the AWG
 * controller.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig

internal fun MainViewModel.startAwgTunnel(
    config: String,
    split: SplitTunnelConfig,
) {
    dependencies.awgTunnelController.start(config, split)
}
