/*
 * Runs probeXrayOrder on the model's IO dispatcher and returns its pair: per-endpoint results, or
 * null after an early remembered hit, plus whether any control address answered.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.XrayTransportChoice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Запускает пробы [probeXrayOrder] в собственной области корутин.
 */
internal suspend fun CoroutineScope.xrayOrder(
    byMemory: List<XrayTransportChoice>,
    remembered: XrayTransportChoice?,
    model: MainViewModel,
): Pair<List<Boolean?>?, Boolean> = withContext(model.dispatchers.io) {
    // The probes' async calls become children of this scope, so this call returns only once every
    // probe has finished or been cancelled.
    coroutineScope {
        probeXrayOrder(byMemory, remembered, model)
    }
}
