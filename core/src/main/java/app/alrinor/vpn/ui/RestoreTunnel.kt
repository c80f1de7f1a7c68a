package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.TunnelController

/**
 * Восстанавливает туннель: тот же [TunnelController.start] с переданным конфигом и раздельным туннелем.
 */
internal fun restoreTunnel(
    controller: TunnelController,
    config: String,
    splitTunnelConfig: SplitTunnelConfig,
) = controller.start(config, splitTunnelConfig)
