package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.TunnelController

/**
 * Один запрос рукопожатия через [controller]. Любая ошибка контроллера возвращается
 * как неуспешный [Result], а не выбрасывается.
 */
internal fun tryHandshake(controller: TunnelController): Result<Boolean> = runCatching { controller.requestHandshake() }
