package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * Счётчики туннеля или `null`, если контроллер не смог их отдать.
 */
internal fun statsOrNull(controller: TunnelController): TunnelStats? = runCatching { controller.stats() }.getOrNull()
