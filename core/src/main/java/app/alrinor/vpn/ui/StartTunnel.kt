/*
 * Passes the tunnel config string and split-tunnel settings straight to the controller's start.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.TunnelController

fun startTunnel(
    controller: TunnelController,
    config: String,
    split: SplitTunnelConfig,
) {
    controller.start(config, split)
}
