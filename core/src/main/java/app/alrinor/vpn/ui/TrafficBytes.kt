package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController

/**
 * Принятые туннелем байты по [TunnelController.stats].
 * Возвращает null, пока статистика недоступна.
 */
internal fun trafficRxBytes(controller: TunnelController): Long? = controller.stats()?.rxBytes
