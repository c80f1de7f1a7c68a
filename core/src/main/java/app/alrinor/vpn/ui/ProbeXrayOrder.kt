package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.XrayTransportChoice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Параллельно пробует endpoint'ы из [byMemory] и контрольные адреса.
 *
 * Если есть [remembered] и первая проба успешна, остальные пробы отменяются и
 * возвращается `null to false`. Иначе ждутся все пробы: первая часть пары — результаты
 * для [byMemory], вторая — достижим ли хоть один контрольный адрес.
 */
internal suspend fun CoroutineScope.probeXrayOrder(
    byMemory: List<XrayTransportChoice>,
    remembered: XrayTransportChoice?,
    model: MainViewModel,
): Pair<List<Boolean?>?, Boolean> {
    val probes = (byMemory.map { it.endpoint } + MainViewModel.PROBE_CONTROLS).map { endpoint ->
        async { tcpProbe(model, endpoint) }
    }
    // The first probe is the first byMemory endpoint, or a control address when byMemory is empty.
    return if (remembered != null && probes.first().await() == true) {
        // Without this, the enclosing scope would keep waiting for unfinished probes.
        probes.forEach { it.cancel() }
        null to false
    } else {
        val results = probes.awaitAll()
        // With 2 endpoints and 3 controls, the first 2 results are kept and the other 3 become one
        // flag.
        results.take(byMemory.size) to results.drop(byMemory.size).any { it == true }
    }
}
